// Stand-in for OnLikeListener of LikeButton (com.github.jd-alexander:LikeButton), which no registry here serves:
// only the members this app calls.
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
