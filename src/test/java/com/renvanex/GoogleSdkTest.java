/*
 * Checks Google sign-in and cloud save through the scripts they send. Sign-in answers
 * Platform.platformLoginCb with the account, or null when cancelled. A second sign-in answers from
 * the remembered account with no screen. saveCloud and readCloud answer DataStore callbacks, and
 * before sign-in they fail with code -1.
 */
package com.renvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSdkTest {

    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
    }

    /**
     * Asserts that a sign-in screen was waiting and answers it with an account.
     */
    private void signIn() {
        Sdk.googleGameSignIn();
        assertTrue(game.answer("player@example.com"));
    }

    @Test
    public void signInAnswersTheIdAndRemembersTheAccount() {
        signIn();
        assertEquals("Platform.platformLoginCb('player@example.com')", game.last());
        Sdk.googleGameSignIn();
        // answer returns false because the second sign-in started no screen, yet the login
        // callback is sent again with the first account, making two.
        assertFalse(game.answer("someone.else@example.com"));
        assertEquals(2, game.js().stream().filter("Platform.platformLoginCb('player@example.com')"::equals).count());
    }

    @Test
    public void cancelledSignInAnswersNull() {
        Sdk.googleGameSignIn();
        assertTrue(game.answer(null));
        assertEquals("Platform.platformLoginCb(null)", game.last());
    }

    @Test
    public void saveCloudAnswersSuccess() {
        signIn();
        Sdk.saveCloud("slot1", "{\"gold\":5}");
        assertEquals("DataStore.saveCloudCb({message:'success',code:0,key:'slot1'})", game.last());
    }

    @Test
    public void readCloudAnswersTheSavedDataEscapedForAJsString() {
        signIn();
        // Data with a quote, a newline and a backslash: the read answer escapes each as \', \n and
        // \\ so it fits inside a single-quoted JS string.
        Sdk.saveCloud("slot2", "it's\n\\ok");
        game.settle();
        Sdk.readCloud("slot2");
        assertEquals("DataStore.readCloudCb({data:'it\\'s\\n\\\\ok',message:'success',code:0,key:'slot2'})", game.last());
    }

    @Test
    public void cloudBeforeSignInFailsOnceEach() {
        Sdk.saveCloud("slot3", "data");
        Sdk.readCloud("slot3");
        List<String> js = game.js();
        assertEquals(List.of("DataStore.saveCloudCb({message:'fail',code:-1,key:'slot3'})",
                "DataStore.readCloudCb({message:'fail',code:-1,key:'slot3'})"), js.subList(js.size() - 2, js.size()));
        // Before sign-in, read is answered exactly once, with the fail callback.
        assertEquals(1, js.stream().filter(script -> script.startsWith("DataStore.readCloudCb")).count());
    }
}
