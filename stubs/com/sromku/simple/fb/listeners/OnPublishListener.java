// Stand-in for Simple Facebook's OnPublishListener: receives the new post id from SimpleFacebook.publish.
package com.sromku.simple.fb.listeners;

public interface OnPublishListener {
    void onComplete(String postId);
}
