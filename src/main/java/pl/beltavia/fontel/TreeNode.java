package pl.beltavia.fontel;

import java.util.Date;

/**
 * One call of the archive, as a row of the call list. A day header is a node without a parent
 * (a copy of that day's newest call); each call row points at its day header.
 */
public class TreeNode {
    public long id;
    public String number = "";
    public Date date;
    /** 1 outgoing, 2 incoming, 3 manual, 4 ringing or missed. */
    public int callType;
    /** In seconds. */
    public int duration;
    /** In seconds. */
    public int ringDuration;
    public String note = "";
    public String fileName = "";
    /** 0 none, 1 marked, 2 hidden. */
    public int label;
    /** In bytes, -1 when unknown. */
    public long fileSize = -1L;
    public TreeNode parent;
    public int childCount;
    /** Older than the free window while unlicensed. */
    public boolean beyondFreeLimit;
    /** A day header: the day is collapsed; a call row: its day is collapsed. */
    public boolean collapsed;
    /** The row's check box is ticked. */
    public boolean checked;

    public TreeNode() {
    }

    /**
     * Copies every field except collapsed and checked, which start false. date and parent are
     * shared, not copied.
     */
    public TreeNode(TreeNode other) {
        id = other.id;
        number = other.number;
        date = other.date;
        callType = other.callType;
        duration = other.duration;
        ringDuration = other.ringDuration;
        note = other.note;
        fileName = other.fileName;
        label = other.label;
        fileSize = other.fileSize;
        parent = other.parent;
        childCount = other.childCount;
        beyondFreeLimit = other.beyondFreeLimit;
    }

    /**
     * True for a day header.
     */
    public boolean isRoot() {
        return parent == null;
    }
}
