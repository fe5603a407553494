/*
 * A Glide module that the annotation processor discovers. It sets up the loader thread pool and
 * registers how each model type is turned into an InputStream. Plain URLs go through an OkHttp
 * client built here with 15-second timeouts. Device images, snapshot URLs and video frames each
 * get their own factory.
 */
package com.drarano.justconnect.library.image.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import e.d.d.e.f.TrustAllCertificates;
import e.d.d.e.g.a.HostnameVerifiers;
import e.d.d.e.g.a.h.DeviceImage;
import e.d.d.e.g.a.h.VideoFrame;
import e.d.d.e.g.a.h.VideoFrameLoader;
import e.d.d.e.g.a.h.a.DeviceImageLoaderFactory;
import e.d.d.e.g.a.i.SnapshotUrl;
import e.d.d.e.g.a.i.a.SnapshotLoaderFactory;
import e.h.a.Logger;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

@GlideModule
public class CustomAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Logs the computed thread count next to the fixed count of 40 used on the next line.
        Logger.info("GlideExecutor.calculateBestThreadCount() = " + GlideExecutor.calculateBestThreadCount());
        // Uses a fixed pool of 40 named "source" instead of the computed count.
        builder.f = GlideExecutor.c(40, "source", GlideExecutor.UncaughtThrowableStrategy.b);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // If any step inside the try throws, the exception is only logged, and the GlideUrl
        // factory below receives the client as it stands, still null.
        OkHttpClient client = null;
        try {
            // Connect, write and read all time out after 15 seconds, so a stalled device request
            // fails instead of holding a loader thread.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new TrustAllCertificates() }, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), new TrustAllCertificates()).hostnameVerifier(HostnameVerifiers.ALLOW_ALL);
            client = builder.build();
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }
        // Every GlideUrl request goes through the OkHttp client built above and inherits its
        // timeouts and TLS setup.
        registry.c(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
        // Each app-specific model class is paired with its own factory. Glide picks the loader
        // from the class of the model passed to load.
        registry.c(DeviceImage.class, InputStream.class, new DeviceImageLoaderFactory());
        registry.c(SnapshotUrl.class, InputStream.class, new SnapshotLoaderFactory());
        registry.c(VideoFrame.class, InputStream.class, new VideoFrameLoader.Factory());
    }

}
