/*
 * Robolectric test of ExifWriter.writeExifDataToFile. It writes an 8x8 JPEG with ImageIO, then
 * checks that tag names and values given as semicolon-separated lists are paired by position and
 * read back through ExifInterface. It also checks that a count mismatch writes nothing and that a
 * missing file gives false.
 */
package com.melneria.sewerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExifWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEachTagOrNothing() throws Exception {
        File photo = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        assertTrue(ExifWriter.writeExifDataToFile(photo.getPath(), "Make;Model", "Acme;Cam 1"));
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("Acme", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("Cam 1", exif.getAttribute(ExifInterface.TAG_MODEL));

        // Two tags but one value returns false and writes neither tag, not even the first.
        assertFalse(ExifWriter.writeExifDataToFile(photo.getPath(), "Artist;Copyright", "Survey crew"));
        assertNull(new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_ARTIST));

        // A missing file returns false rather than throwing.
        assertFalse(ExifWriter.writeExifDataToFile(new File(folder.getRoot(), "missing.jpg").getPath(), "Make", "Acme"));
    }
}
