// Stand-in for the rr library's IProgressListener: told how many bytes of a request body were written.
package com.javalong.rr.lib;

public interface IProgressListener {
    void onProgressUpdated(long currentLength, long maxLength);
}
