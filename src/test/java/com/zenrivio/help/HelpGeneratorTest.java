package com.zenrivio.help;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Help pages are built by XSLT from the raw help resources: the online page from the master
 * document with the legal text, a tutorial page from its module with the caller's css.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpGeneratorTest {

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void onlineHelpIsWrittenWithSectionsAndLegalText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new HelpGenerator(context).getOnlineHelpPath();
        assertNotNull(path);
        String html = read(path);
        assertTrue(html, html.contains("id=\"vsm\""));
        assertTrue(html, html.contains("id=\"wearables\""));
        assertTrue(html, html.contains("dir=\"ltr\""));
        // {APP_NAME} in help_legal is replaced by the app's short name
        assertTrue(html, html.contains("Security. All rights reserved."));
    }

    @Test
    public void tutorialCarriesModuleTextAndCallerCss() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new HelpGenerator(context).getTutorialHelpPath("help_tutorial_securityscan.xml",
                "tutorial-group-securityscan", "body {color: red;}");
        String html = read(path);
        assertTrue(html, html.contains("Scan your apps and files for threats."));
        assertTrue(html, html.contains("body {color: red;}"));
        assertTrue(html, html.contains("tutorial-group-securityscan"));
    }

    @Test
    public void contextualHelpCarriesModuleText() {
        Context context = RuntimeEnvironment.getApplication();
        String html = new HelpGenerator(context).getContextualHelp("help_contextual_csf.xml", "contextual-feature-csf");
        assertTrue(html, html.contains("Block calls and messages"));
    }

    @Test
    public void aSecondContextualHelpFromTheSameGeneratorCarriesItsText() {
        HelpGenerator generator = new HelpGenerator(RuntimeEnvironment.getApplication());
        generator.getContextualHelp("help_contextual_csf.xml", "contextual-feature-csf");
        String html = generator.getContextualHelp("help_contextual_csf.xml", "contextual-feature-csf");
        assertTrue(html, html.contains("Block calls and messages"));
    }
}
