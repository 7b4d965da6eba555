// Stand-in for the OneDrive SDK's callback type: failure(error) reports a failure and
// success(result) a success, as DefaultCallback and OneDriveSync implement them.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
