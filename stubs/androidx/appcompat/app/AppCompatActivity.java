// Stand-in for AndroidX AppCompat's AppCompatActivity, which is served only as an AAR with resources
// that a Maven class path cannot take. Every member that BaseAppActivity calls is Activity's.
package androidx.appcompat.app;

/**
 * Plain Activity, unlike AndroidX's FragmentActivity subclass.
 */
public class AppCompatActivity extends android.app.Activity {
}
