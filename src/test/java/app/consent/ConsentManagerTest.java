/*
 * Checks the consent status that ConsentManager's component reports through a Firebase
 * ComponentRuntime, based on expiry times stored as longs in the "app.consent" shared preferences.
 * Each assertion builds a fresh provider, so each one reads whatever the preferences hold at that
 * moment.
 */
package app.consent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
  private ConsentProvider provider() {
    Context context = RuntimeEnvironment.getApplication();
    // Runs component setup on the calling thread with no registrars; the application Context is
    // passed in as a component so the consent component can depend on it.
    return new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(),
        Component.of(context, Context.class), ConsentManager.createComponent()).get(ConsentProvider.class);
  }

  private void store(String key, long until) {
    Context context = RuntimeEnvironment.getApplication();
    // commit() writes synchronously, so the next provider() call already sees the value.
    context.getSharedPreferences("app.consent", Context.MODE_PRIVATE).edit().putLong(key, until).commit();
  }

  @Test
  public void reportsTheStoredConsents() {
    long future = System.currentTimeMillis() + 60000;
    assertEquals(ConsentStatus.NONE, provider().getConsentStatus("ads"));

    // An unexpired "sdk.ads" entry gives SDK for "ads"; adding "global" then makes "ads" COMBINED
    // and another SDK GLOBAL.
    store("sdk.ads", future);
    assertEquals(ConsentStatus.SDK, provider().getConsentStatus("ads"));

    store("global", future);
    assertEquals(ConsentStatus.COMBINED, provider().getConsentStatus("ads"));
    assertEquals(ConsentStatus.GLOBAL, provider().getConsentStatus("other"));
  }

  @Test
  public void anExpiredConsentNoLongerCounts() {
    // One millisecond in the past already counts as expired, so the status is NONE.
    store("global", System.currentTimeMillis() - 1);
    assertEquals(ConsentStatus.NONE, provider().getConsentStatus("ads"));
  }
}
