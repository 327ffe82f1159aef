/*
 * Wraps another animation listener. After the wrapped listener's end callback runs, it posts a
 * FragmentAnimationEndRunnable to the container view, and that runnable reads the fragment and
 * manager kept here.
 */
package androidx.fragment.app;

import android.view.ViewGroup;
import android.view.animation.Animation;

class FragmentAnimationEndListener extends FragmentManagerImpl.AnimationListenerWrapper {
  final Fragment fragment;

  final FragmentManagerImpl manager;

  final ViewGroup container;

  FragmentAnimationEndListener(FragmentManagerImpl manager,
      Animation.AnimationListener wrapped, ViewGroup container, Fragment fragment) {
    super(wrapped);
    this.manager = manager;
    this.container = container;
    this.fragment = fragment;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    super.onAnimationEnd(animation);
    // Finish the fragment's state change on the container's message queue
    container.post(new FragmentAnimationEndRunnable(this));
  }
}
