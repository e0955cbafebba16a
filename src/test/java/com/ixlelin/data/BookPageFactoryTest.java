/*
 * Tests paging in BookPageFactory over a generated text file. The test pages forward from the
 * first page to the last and records each page's start offset. It then pages back and checks that
 * every page is rebuilt with the same bounds. Finally it jumps to a saved position.
 */
package com.ixlelin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookPageFactoryTest {

    @Test
    public void pagesForwardAndBackAlikeWithTheirMarksAndProgress() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < 12; p++) {
            // Each of the twelve paragraphs ends in "\n\r", and every fourth one also gets "\r\n",
            // so the pager meets line breaks in both orders.
            text.append("　　第").append(p).append("段，风停了，四周安静得能听见自己的心跳。\n\r");
            if (p % 4 == 0) {
                text.append("\r\n");
            }
        }
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(PathConfig.writeStrToFile(text.toString(), dir.getPath(), "book"));
        BookPageFactory f = new BookPageFactory(RuntimeEnvironment.getApplication(), 320, 470);
        assertFalse(f.openbook(dir.getPath() + "/none"));
        assertTrue(f.openbook(dir.getPath() + "/book"));
        f.setFontSize(28);

        List<Integer> begins = new ArrayList<Integer>();
        f.prePage();
        assertTrue(f.isfirstPage());
        // The cap of 40 ends the loop even if the last page is never reported.
        for (int i = 0; i < 40 && !f.islastPage(); i++) {
            begins.add(f.getCurPostionBeg());
            f.nextPage();
        }
        assertTrue(begins.size() > 3);
        assertEquals(f.getBufLen(), f.getCurPostion());
        assertEquals(100, f.getCurProgress());
        assertEquals(begins.get(begins.size() - 1).intValue(), f.getCurPostionBeg());
        for (int i = begins.size() - 2; i >= 0; i--) {
            f.prePage();
            assertFalse(f.isfirstPage() || f.islastPage());
            assertEquals(begins.get(i).intValue(), f.getCurPostionBeg());
            // Going back, each page keeps the start and end it had going forward, and its end
            // equals the next page's start.
            assertEquals(begins.get(i + 1).intValue(), f.getCurPostion());
        }
        f.prePage();
        assertTrue(f.isfirstPage());

        f.setBeginPos(begins.get(2));
        f.prePage();
        assertEquals(begins.get(1).intValue(), f.getCurPostionBeg());
        // Progress is the page's end offset as a rounded percent of the buffer length. For
        // example, an end of 300 in a buffer of 1200 gives 25, and the last page, which ends at
        // getBufLen, gives 100.
        assertEquals(Math.round(begins.get(2) * 100f / f.getBufLen()), f.getCurProgress());
    }
}
