package unnamed;

/**
 * Told when an {@link Animator2} starts and when it has finished (or was cut short).
 */
public interface AnimationListener {

    void onAnimationStart(Animator2 animator);

    void onAnimationEnd(Animator2 animator);
}
