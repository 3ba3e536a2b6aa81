/*
 * Serializes a BulkResource.RequestEntity for one change set and parses the output line by line.
 * The test checks the order of delete and index actions, the document that follows each index
 * line, and how an over-long id is shortened.
 */
package com.galroto.codesearch.integration.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.codesearch.integration.ChangeSetFile;
import com.galroto.codesearch.integration.SimpleChangeSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class BulkResourceTest {

    /**
     * Named File, this record hides java.io.File inside the class. Its accessors carry
     * ChangeSetFile's getter names, so the record implements that interface directly.
     */
    private record File(String getFilePath, String getFileExtension, long getFileSize, String getSha,
            String getCommit, String getFileContent) implements ChangeSetFile {
    }

    @Test
    public void writesDeletesFirstThenEachIndexLineFollowedByItsDocument() throws Exception {
        // 130 times dir/ is 520 characters. With gone.txt the path is 528, and the id with its
        // sys|repo|heads_master| prefix is 550, above the 512 limit.
        String longPath = "dir/".repeat(130) + "gone.txt";
        SimpleChangeSet changeSet = new SimpleChangeSet();
        changeSet.addModifiedFile(new File("b.txt", "txt", 3, "sha-b", "c1", "new"));
        changeSet.addAddedFile(new File("a.java", "java", 2, "sha-a", "c1", "aa"));
        changeSet.addDeletedFile(new File(longPath, null, 0, null, null, null));
        String json = new ObjectMapper().writeValueAsString(
                new BulkResource.RequestEntity("sys", "repo", "proj", "reps", "heads_master", changeSet));

        ObjectMapper mapper = new ObjectMapper();
        List<JsonNode> lines = new ArrayList<>();
        // Blank lines, such as one after the last document, are skipped.
        for (String line : json.split("\n")) {
            if (!line.isBlank()) {
                lines.add(mapper.readTree(line));
            }
        }
        // The five lines are one delete line with no document, then an index line and a document
        // for each of the two files.
        assertEquals(5, lines.size());
        // an id over 512 characters is replaced by the uppercase hex SHA-1 of it
        String longId = "sys|repo|heads_master|" + longPath;
        assertTrue(longId.length() > 512);
        String hashed = HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("SHA-1").digest(longId.getBytes(StandardCharsets.UTF_8)));
        assertEquals(hashed, lines.get(0).path("delete").path("_id").textValue());
        assertEquals("file", lines.get(0).path("delete").path("_type").textValue());
        // The added file comes right after the delete, ahead of the modified one, even though the
        // modified file was put into the change set first.
        assertEquals("sys|repo|heads_master|a.java", lines.get(1).path("index").path("_id").textValue());
        // This is an exact tree comparison, so the document holds these nine fields and no others;
        // the file's commit c1 is not among them.
        assertEquals(mapper.readTree("{\"repository\":\"sys|repo\",\"projectId\":\"proj\",\"repositoryId\":\"reps\","
                + "\"ref\":\"heads_master\",\"path\":\"a.java\",\"extension\":\"java\",\"size\":2,\"sha\":\"sha-a\","
                + "\"content\":\"aa\"}"), lines.get(2));
        assertEquals("sys|repo|heads_master|b.txt", lines.get(3).path("index").path("_id").textValue());
        assertEquals("new", lines.get(4).path("content").textValue());
    }
}
