/*
 * Runs after a fragment animation ends. It acts only when fragment.c() is non-null: it calls
 * P(null), then calls the manager's H with the fragment, its j() value, two zeros and false.
 */
package androidx.fragment.app;

class FragmentAnimationEndRunnable implements Runnable {
        final FragmentAnimationEndListener listener;

        FragmentAnimationEndRunnable(FragmentAnimationEndListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener.fragment.c() != null) {
                listener.fragment.P(null);
                listener.manager.H(listener.fragment, listener.fragment.j(),
                        0, 0, false);
            }
        }
    }
