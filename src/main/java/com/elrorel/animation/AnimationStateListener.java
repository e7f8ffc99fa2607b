/*
 * Two callbacks for being told when an animation starts and ends.
 */
package com.elrorel.animation;

public interface AnimationStateListener {
    void onAnimationStart();

    void onAnimationEnd();
}
