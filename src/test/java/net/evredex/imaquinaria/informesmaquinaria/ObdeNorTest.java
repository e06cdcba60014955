package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ObdeNor.Face;
import ObdeNor.Image;
import ObdeNor.SourceType;
import ObdeNor.Tracker;

public class ObdeNorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void trackerTellsBinaryFromJsonAndRefusesAMissingFile() throws Exception {
        File binary = folder.newFile("tracker.dat");
        Files.write(binary.toPath(), "FSDK\u0006\u0000\u0000\u0000".getBytes(StandardCharsets.ISO_8859_1));
        File json = folder.newFile("tracker.json");
        Files.write(json.toPath(), "{\"faces\": []}".getBytes(StandardCharsets.UTF_8));

        assertEquals(SourceType.binary, new Tracker(binary.getPath()).sourceType);
        assertEquals(SourceType.json, new Tracker(json.getPath()).sourceType);
        assertThrows(IllegalArgumentException.class, () -> new Tracker(new File(folder.getRoot(), "missing.dat").getPath()));
    }

    @Test
    public void faceImageJsonHoldsTheImageFields() {
        Face face = new Face(1, 2L, 3L, new byte[]{1}, new Image(0, 1, 640, 480, new byte[]{7, 8}, new byte[0]));

        String json = face.ImageJson();

        assertTrue(json, json.contains("\"Width\":640") && json.contains("\"Height\":480") && json.contains("\"Data\":[7,8]"));
    }
}
