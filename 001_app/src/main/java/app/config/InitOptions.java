package app.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p><i>InitOptions</i> class represents initialization options of application</p>
 *
 * @property {@link #isFullscreenMode} - the flag of fullscreen mode of application
 * @property {@link #automaticScreenDetection} - the flag of automatic screen detection
 */
public final class InitOptions {
    /**
     * Both fields are final and set only in the constructor, so the hash and equality of an
     * instance never change after creation.
     */
    public final boolean isFullscreenMode;
    public final boolean automaticScreenDetection;

    /**
     * Class constructor
     *
     * @param isFullscreenMode        sets the fullscreen mode of application
     * @param automaticScreenDetection sets the automatic screen detection mode
     */
    public InitOptions(final boolean isFullscreenMode, final boolean automaticScreenDetection) {
        this.isFullscreenMode = isFullscreenMode;
        this.automaticScreenDetection = automaticScreenDetection;
    }

    /**
     * The argument is ignored; both flags are set to false.
     */
    public InitOptions(final int flags) {
        this(false, false);
    }

    public InitOptions() {
        // Delegates to the int constructor, so the default instance has both flags false.
        this(0);
    }

    /**
     * Returns a string representation of the object. In general, the toString method returns a string
     * that "textually represents" this object. The result should be a concise but informative representation that is
     * easy for a person to read.
     *
     * @return a string representation of the object
     * @see String
     */
    @Override
    @NotNull
    public String toString() {
        return "InitOptions(isFullscreenMode=" + this.isFullscreenMode + ", automaticScreenDetection=" + this.automaticScreenDetection + ')';
    }

    /**
     * Returns a hash code value for the object. This method is supported for the benefit of hash tables such as those
     * provided by <code>java.util.HashMap</code>.
     *
     * @return a hash code value for this object
     */
    @Override
    public int hashCode() {
        // Each flag maps to 0 or 1, which keeps the hash consistent with equals, since equal
        // objects always have the same two flags.
        int fullscreenHash = this.isFullscreenMode ? 1 : 0;

        // Combines the flags as fullscreen * 31 + detection, so the only results are 0, 1, 31 and
        // 32; for example, both flags true gives 1 * 31 + 1 = 32.
        int result = fullscreenHash * 31;
        int detectionHash = this.automaticScreenDetection ? 1 : 0;
        return result + detectionHash;
    }

    /**
     * Indicates whether some other object is "equal to" this one: another <code>InitOptions</code>
     * with the same flags.
     *
     * @param other the reference object with which to compare.
     * @return <code>true</code> if both flags of <code>other</code> match this object; <code>false</code> otherwise.
     * @see #hashCode()
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof InitOptions)) {
            return false;
        } else {
            InitOptions it = (InitOptions) other;
            // Both flags must match for equality; these are the same two flags hashCode uses, so
            // changing one method means changing the other.
            if (this.isFullscreenMode != it.isFullscreenMode) {
                return false;
            }
            return this.automaticScreenDetection == it.automaticScreenDetection;
        }
    }
}
