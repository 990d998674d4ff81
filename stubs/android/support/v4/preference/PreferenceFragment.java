package android.support.v4.preference;

/**
 * Stand-in for a support-library PreferenceFragment that no registry serves under this package.
 * It hands on to the served com.github.machinarius:preferencefragment, a support Fragment that
 * hosts framework preferences.
 */
public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
