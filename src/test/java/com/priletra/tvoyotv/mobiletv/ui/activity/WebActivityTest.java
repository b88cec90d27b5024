package com.priletra.tvoyotv.mobiletv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.UserData;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The web pages post the logged-in user's credentials as form text; the main URL closes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebActivityTest.PostRecordingWebView.class)
public class WebActivityTest {

    private static final String PAGE = "http://127.0.0.1:9/tariffs";

    /** Robolectric's WebView shadow keeps no record of postUrl. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    private WebActivity activity;

    private PostRecordingWebView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("URL", PAGE);
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    @After
    public void logOut() {
        UserData.clearAuthorisationData();
    }

    @Test
    public void postsCredentialsWhenLoggedIn() {
        UserData.setUserName("demo");
        UserData.setHash("a1b2");
        UserData.setSalt("5a1t");

        PostRecordingWebView web = open();

        assertEquals(PAGE, web.postedUrl);
        assertEquals("u=demo&p=a1b2&s=5a1t", new String(web.postedData, StandardCharsets.UTF_8));
    }

    @Test
    public void loadsThePagePlainlyWhenLoggedOut() {
        PostRecordingWebView web = open();

        assertNull(web.postedUrl);
        assertEquals(PAGE, web.getLastLoadedUrl());

        // the page ends, then leads back to the main URL: the web screen closes
        WebView view = activity.findViewById(R.id.webView);
        web.getWebViewClient().onPageFinished(view, PAGE);
        assertEquals(View.GONE, activity.findViewById(R.id.web_weaiter).getVisibility());
        assertFalse(activity.isFinishing());
        web.getWebViewClient().shouldOverrideUrlLoading(view, activity.getString(R.string.url_play));
        assertTrue(activity.isFinishing());
    }
}
