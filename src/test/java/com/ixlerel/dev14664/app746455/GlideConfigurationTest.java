/*
 * Checks under Robolectric that Glide's manifest parsing finds exactly one module, a
 * GlideConfiguration, and that its applyOptions asks the builder for ARGB_8888 decoding. The
 * builder is subclassed only to record the format passed to setDecodeFormat before delegating to
 * the real setter. This lets the test read the module's choice without looking into Glide's
 * internals.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndItsDecodeFormatReachesTheBuilder() {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // A one-element array lets the anonymous subclass write its result out, since the locals
        // it captures must be effectively final.
        final DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // The context comes before the builder, matching the GlideModule callback that Glide
        // itself makes while it initialises.
        modules.get(0).applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
