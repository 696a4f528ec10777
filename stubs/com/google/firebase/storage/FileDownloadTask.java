// Stand-in for Firebase Storage's FileDownloadTask: only holds the TaskSnapshot type.
package com.google.firebase.storage;

public final class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
