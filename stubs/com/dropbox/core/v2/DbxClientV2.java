// Stand-in for the Dropbox SDK's client class DropboxClient creates; all its work is in
// DbxClientV2Base (a folder of this machine stands for the Dropbox).
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;

public class DbxClientV2 extends DbxClientV2Base {
    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        super(config, accessToken);
    }
}
