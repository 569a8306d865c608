package com.dalviza.smartcloudlock;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.aliyun.alink.LinkSDK;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void theManifestApplicationSetsUpImageLoaderAndBothSdks() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getContext());
        assertSame(MyApplication.getContext(), LinkSDK.getContext());
        assertSame(MyApplication.getContext(), OpenAccountSDK.getContext());
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
