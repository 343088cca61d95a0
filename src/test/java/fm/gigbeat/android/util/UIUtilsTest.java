package fm.gigbeat.android.util;

import static org.junit.Assert.assertEquals;

import fm.gigbeat.android.GigbeatTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GigbeatTestRunner.class)
public class UIUtilsTest {

    /** Lower-case hex with each byte's leading zero kept (04, 09 here), as Last.fm's api_sig needs. */
    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UIUtils.md5(""));
        assertEquals("5f4dcc3b5aa765d61d8327deb882cf99", UIUtils.md5("password"));
    }
}
