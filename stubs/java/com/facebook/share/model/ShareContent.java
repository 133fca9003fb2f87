// Stand-in for the Facebook SDK's ShareContent (com.facebook.share.model): content to share.
package com.facebook.share.model;

public abstract class ShareContent {
}
