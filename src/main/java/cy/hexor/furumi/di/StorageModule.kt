/*
 * Provides the app-wide Moshi and the session store built on it; the Retrofit converters in
 * NetworkModule also use this Moshi.
 */
package cy.hexor.furumi.di

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cy.hexor.furumi.data.local.AuthSessionStorage
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object StorageModule {
    /** The DTOs and stored models carry no generated adapters, so reflection handles Kotlin classes. */
    @Provides
    @Singleton
    fun provideMoshi(): Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Takes the application context, so the singleton store holds no reference to a screen that
     * may be destroyed.
     */
    @Provides
    @Singleton
    fun provideAuthSessionStorage(@ApplicationContext context: Context, moshi: Moshi): AuthSessionStorage =
        AuthSessionStorage(context, moshi)
}
