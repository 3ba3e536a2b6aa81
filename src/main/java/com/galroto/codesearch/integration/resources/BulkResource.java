/*
 * Turns a change set into the body of a bulk indexing request and maps the bulk reply back into
 * objects. RequestEntity holds the repository coordinates and a ChangeSet. Its Serializer walks
 * the deleted, added and modified files and writes, for each file, an action object carrying a
 * file id, followed by a FileDocument for non-delete actions, one JSON object per line.
 * ResponseEntity and ItemResult are immutable, Jackson-built views of the reply: elapsed time, an
 * error flag and one result per item.
 */
package com.galroto.codesearch.integration.resources;

import com.galroto.codesearch.integration.ChangeSet;
import com.galroto.codesearch.integration.ChangeSetFile;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

/**
 * Serves only as a holder for nested types, and the private constructor keeps it from being
 * instantiated.
 */
public class BulkResource {
    private BulkResource() {
    }

    /**
     * Jackson writes this class only through the custom Serializer below and never looks at its
     * fields directly. The output is a stream of JSON objects separated by newlines, not a single
     * JSON value.
     */
    @JsonSerialize(using = RequestEntity.Serializer.class)
    public static class RequestEntity {
        /**
         * Action names, each written as the single field name of an action object.
         */
        public static final String ACTION_CREATE = "create";
        public static final String ACTION_UPDATE = "update";
        public static final String ACTION_DELETE = "delete";
        public static final String ACTION_INDEX = "index";

        public RequestEntity(String systemId, String repositoryDirectory, String projectId, String repositoryId, String ref, ChangeSet changeSet) {
            this.systemId = systemId;
            this.repositoryDirectory = repositoryDirectory;
            this.projectId = projectId;
            this.repositoryId = repositoryId;
            this.ref = ref;
            this.changeSet = changeSet;
        }
        
        private final String systemId;
        private final String repositoryDirectory;
        private final String projectId;
        private final String repositoryId;
        private final String ref;
        private final ChangeSet changeSet;

        public static class Serializer extends JsonSerializer<RequestEntity> {
            private static Logger log = Logger.getLogger("com.galroto.codesearch");
            
            /**
             * Returns the SHA-1 digest of the UTF-8 bytes as uppercase hex, which is always 40
             * characters because SHA-1 yields 20 bytes. If either algorithm is missing, it logs
             * and returns null, and that null then becomes the id.
             */
            private static String hash(String value) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    byte[] dataBytes = value.getBytes("UTF-8");
                    byte[] digest = md.digest(dataBytes);
                    return  DatatypeConverter.printHexBinary(digest);
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                    log.severe("SHA-1 or UTF-8 is not available");
                    return null;
                }
            }

            /**
             * Writes three groups in a fixed order: deletions first, then added files, then
             * modified files. Added and modified files both use the index action, so their entries
             * have the same shape. Every group shares the repository coordinates taken from the
             * entity.
             */
            @Override
            public void serialize(
                    RequestEntity value,
                    JsonGenerator jgen,
                    SerializerProvider provider) throws IOException,
                    JsonProcessingException {
                writeDocument(
                        ACTION_DELETE,
                        value.systemId,
                        value.repositoryDirectory,
                        value.projectId,
                        value.repositoryId,
                        value.ref,
                        value.changeSet.getDeletedFiles(), jgen);
                writeDocument(
                        ACTION_INDEX,
                        value.systemId,
                        value.repositoryDirectory,
                        value.projectId,
                        value.repositoryId,
                        value.ref,
                        value.changeSet.getAddedFiles(), jgen);
                writeDocument(
                        ACTION_INDEX,
                        value.systemId,
                        value.repositoryDirectory,
                        value.projectId,
                        value.repositoryId,
                        value.ref,
                        value.changeSet.getModifiedFiles(), jgen);
            }

            /**
             * Builds the document id by joining system id, repository directory, ref and path with
             * '|'. For example, 'sys', '/repos/a', 'main' and 'src/A.java' give
             * 'sys|/repos/a|main|src/A.java'. Project and repository ids are not part of the id,
             * so entities that differ only in those produce the same ids.
             */
            private String getId(String systemId, String repositoryDirectory, String ref, String path) {
                String id = systemId + '|' + repositoryDirectory + '|' + ref + '|' + path;
                // Ids longer than 512 characters are replaced by their SHA-1 hash
                if (id.length() > 512) {
                    // A 600-character id therefore becomes a 40-character hex string. The hash is
                    // deterministic, so later deletes and re-indexes of a long path still address
                    // the same document.
                    id = hash(id);
                }
                return id;
            }

            /**
             * For each file, writes an action object of the form {action: {_type: "file", _id:
             * id}}. For non-delete actions, a newline and the FileDocument source follow, and
             * every entry ends with a newline. An empty collection writes nothing.
             */
            private void writeDocument(String action, String systemId, String repositoryDirectory, 
                    String projectId, String repositoryId, String ref,
                    Collection<ChangeSetFile> files,
                    JsonGenerator jgen) throws IOException {
                for (ChangeSetFile file : files) {
                    jgen.writeStartObject();
                    jgen.writeFieldName(action);
                    jgen.writeStartObject();
                    jgen.writeFieldName("_type");
                    jgen.writeString("file");
                    String id = getId(systemId, repositoryDirectory, ref, file
                            .getFilePath());
                    jgen.writeFieldName("_id");
                    jgen.writeString(id);
                    jgen.writeEndObject();
                    jgen.writeEndObject();
                    // Delete entries carry no source line, while every other action is followed by
                    // the file's document.
                    if (!action.equals(ACTION_DELETE)) {
                        jgen.writeRaw("\n");
                        // The document's repository field is systemId|repositoryDirectory, the
                        // same prefix used in the id. Project and repository ids appear only in
                        // this document, not in the id.
                        jgen.writeObject(new FileDocument(
                                systemId + '|' + repositoryDirectory, projectId,
                                repositoryId, ref, file.getFilePath(),
                                file.getFileExtension(), file.getFileSize(),
                                file.getSha(), file.getFileContent()));
                    }
                        
                    // Ends each entry so the next action object starts on its own line; the last
                    // entry also ends with a newline.
                    jgen.writeRaw("\n");
                }
            }
        }
    }

    /**
     * Immutable view of the bulk reply, built by Jackson through the annotated constructor. It
     * holds the total time taken, whether any item failed, and one map per processed item.
     */
    public static class ResponseEntity {
        private final long took;
        private final boolean errors;
        /**
         * Each array element maps a string key to that item's result.
         */
        private final Map<String, ItemResult>[] items;

        @JsonCreator
        public ResponseEntity(@JsonProperty("took") long took, @JsonProperty("errors") boolean errors, @JsonProperty("items") Map<String, ItemResult>[] items) {
            this.took = took;
            this.errors = errors;
            this.items = items;
        }
        
        @JsonProperty("took")
        public long getTook() {
            return took;
        }
        
        /**
         * The method is named hasErrors, so this explicit annotation is what ties it to the
         * 'errors' property.
         */
        @JsonProperty("errors")
        public boolean hasErrors() {
            return errors;
        }
        
        @JsonProperty("items")
        public Map<String, ItemResult>[] getItems() {
            return items;
        }

        /**
         * Per-item outcome of the bulk reply. Unknown fields in the reply are ignored, so extra
         * keys do not make reading fail.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public final static class ItemResult {
            private final String index;
            private final String type;
            private final String id;
            private final long version;
            private final long status;

            @JsonCreator
            public ItemResult(@JsonProperty("_index") String index, @JsonProperty("_type") String type, @JsonProperty("_id") String id, @JsonProperty("_version") long version, @JsonProperty("status") long status) {
                this.index = index;
                this.type = type;
                this.id = id;
                this.version = version;
                this.status = status;
            }
            
            @JsonProperty("_index")
            public String getIndex() {
                return index;
            }
            
            @JsonProperty("_type")
            public String getType() {
                return type;
            }
            
            @JsonProperty("_id")
            public String getId() {
                return id;
            }
            
            @JsonProperty("_version")
            public long getVersion() {
                return version;
            }
            
            @JsonProperty("status")
            public long getStatus() {
                return status;
            }
        }
    }
}
