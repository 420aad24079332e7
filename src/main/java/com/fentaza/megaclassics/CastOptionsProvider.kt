/*
 * Supplies the Cast framework's options: the receiver application ID is read from the receiver_id
 * string resource, and returning null means no additional session providers are offered.
 */
package com.fentaza.megaclassics

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(ctx: Context): CastOptions {
        System.out.println("getCastOptions");
        return CastOptions.Builder()
            .setReceiverApplicationId(ctx.getString(R.string.receiver_id))
            .build()
    }

    override fun getAdditionalSessionProviders(ctx: Context): List<SessionProvider>? {
        return null
    }
}
