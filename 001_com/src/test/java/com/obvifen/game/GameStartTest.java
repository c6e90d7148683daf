package com.obvifen.game;

import static org.junit.Assert.assertEquals;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest extends GameTestBase {

    @Test
    public void startsTheSdk() throws Exception {
        assertEquals("shushan", SDKUtils.getGameCode(game));
        controller.pause().stop().destroy();
    }
}
