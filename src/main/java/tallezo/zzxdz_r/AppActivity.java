/*
 * Android activity that adds nothing to MeteoroidActivity's inherited behavior.
 */
package tallezo.zzxdz_r;

import org.meteoroid.core.MeteoroidActivity;

public class AppActivity extends MeteoroidActivity {

}
