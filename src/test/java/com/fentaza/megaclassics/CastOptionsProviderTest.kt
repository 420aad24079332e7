/*
 * Mimics the Cast framework under Robolectric: the provider class is read from the manifest
 * meta-data, built through its no-argument constructor, and must report the receiver id from
 * resources and no additional session providers.
 */
package com.fentaza.megaclassics

import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.OptionsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CastOptionsProviderTest {
    @Test
    fun castFrameworkCreatesTheProviderThatTheManifestNames() {
        // What the Cast framework does: read the meta-data, create the class, ask it for options.
        val app = RuntimeEnvironment.getApplication()
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val name = metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        // The double-bang throws if the meta-data key is absent, and the cast fails if the named
        // class does not implement OptionsProvider, so either mistake in the manifest ends the
        // test here.
        val provider = Class.forName(name!!).getDeclaredConstructor().newInstance() as OptionsProvider

        assertEquals(app.getString(R.string.receiver_id), provider.getCastOptions(app).receiverApplicationId)
        assertNull(provider.getAdditionalSessionProviders(app))
    }
}
