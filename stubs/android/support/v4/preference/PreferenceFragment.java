/*
 * Stand-in for the support PreferenceFragment, which no registry serves under this name: the served
 * com.github.machinarius.preferencefragment.PreferenceFragment, a support Fragment, does the work.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
