/*
 * Declares the user-authorised file synchronisation commands and the request beans they take.
 * Every command is an interface method whose annotations give its command name, parameter names
 * and, for most, a tag. All commands except write-ops-count wrap their payload in FileSyncResult,
 * and the three listings wrap a Pager. Most request classes have a no-argument constructor for
 * setters to fill, plus a one-String constructor that builds the identifying fields from that
 * single name and, where present, a random UUID revision or session. SyncFileId adds an expected
 * write-op timestamp to FileId. The rename, delete, restore, copy and move requests and permanent
 * delete carry it, while the two stream requests hold the timestamp as their own field.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.FileResultLite;
import com.fenlerel.connect.common.files.FileSyncResult;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.files.Pager;
import com.fenlerel.connect.common.files.ResolveConflicts;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every command below sits under this one server type, resource and path, so the method
 * annotations only add per-command settings such as the command name, tag and authorisation.
 */
@Server(value = Server.Type.connect, resource = "/api")
@Path("files-sync")
public interface FilesSync {

    /**
     * One of only three Transactionless commands, with multi-details and write-ops-count. It takes
     * a SyncFileId, data type, revision and duration, and answers with a Files.UrlAndRevision.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision-adv")
    @Tag("4")
    @Transactionless
    @Example("")
    public @NonNull
    FileSyncResult<Files.UrlAndRevision> urlAndRevisionAdv(@Param("url-request")
                                                           @Example("")
                                                           @NonNull UrlRequest urlRequest);

    /**
     * Batch lookup: one list of FileId in, one list of Details out. The Java parameter is spelled
     * IDs, but the name exposed for it is "ids".
     */
    @Authorisation(Authorisation.Type.user)
    @Command("multi-details")
    @Tag("4")
    @Transactionless
    @Example("")
    public @NonNull
    FileSyncResult<List<Details>> details(@Param("ids") @NonNull @Example("")
                                          List<FileId> IDs);

    /**
     * Tagged 1 like stream-commit, while most other commands carry tag 4. StreamCreateSyncRequest
     * adds an optional session and an expected write-op timestamp to the base create request.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create")
    @Tag("1")
    @Example("")
    public @NonNull
    FileSyncResult<StreamCreateResponse> streamCreate(
            @Param("stream-create-request") @Example("")
            @NonNull StreamCreateSyncRequest request);

    /**
     * StreamCommitRequest names the entry by a plain FileId, so its expected write-op timestamp
     * travels as a separate field rather than inside a SyncFileId.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-commit")
    @Tag("1")
    @Example("")
    public @NonNull
    FileSyncResult<FileResult> streamCommit(
            @Param("stream-commit-request") @Example("")
            @NonNull StreamCommitRequest request);

    /**
     * The request pairs the target entry, as a SyncFileId, with the revision string to restore,
     * and the resulting entry comes back as a FileResult.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("restore-revision")
    @Tag("4")
    @Example("")
    public @NonNull
    FileSyncResult<FileResult> restoreRevision(
            @Param("restore-request") @Example("")
            @NonNull RestoreRevisionRequest request);

    /**
     * MkDirRequest can also carry a metadata map and an optional Files.DeduplicateStrategy, and
     * neither is set by its constructors.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir")
    @Tag("4")
    @Description({"Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory wrapped in FileSyncResult"})
    @Result("Returns FileSyncResult containing FileResult object and write operations count (writeOpsCount).")
    public @NonNull
    FileSyncResult<FileResult> mkdir(
            @Param("mkdir-request") @Example("")
            @NonNull MkDirRequest request);

    /**
     * The request gives the entry as a SyncFileId, the new name, and an optional
     * Files.DeduplicateStrategy that may be null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename")
    @Tag("4")
    @Example("")
    public @NonNull
    FileSyncResult<FileResult> fileRename(
            @Param("file-rename-request") @Example("")
            @NonNull FileRenameRequest request);

    @Authorisation(Authorisation.Type.user)
    @Command("delete")
    @Tag("4")
    @Description("Delete file described in FileDeleteRequest.")
    @Result("Returns FileSyncResult containing boolean value if the file is deleted and write operations count (writeOpsCount).")
    public @NonNull
    FileSyncResult<Boolean> fileDelete(
            @Param("file-delete-request") @Example("")
            @NonNull FileDeleteRequest request);

    /**
     * Shares FileDeleteRequest with the delete command, so both take the same
     * SyncFileId-plus-revision input and differ only in command name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-to-bin")
    @Tag("4")
    @Example("Delete file to bin")
    public @NonNull
    FileSyncResult<Boolean> fileDeleteToBin(
            @Param("file-delete-request") @Example("")
            @NonNull FileDeleteRequest request);

    /**
     * Unlike delete and delete-to-bin, this takes a bare SyncFileId rather than a
     * FileDeleteRequest, so no revision field is sent.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-permanent")
    @Tag("4")
    @Example("Delete file or directory permanently")
    public @NonNull
    FileSyncResult<Boolean> filePermanentDelete(
            @Param("id") @Example("")
            @NonNull SyncFileId id);

    /**
     * Moves src, a SyncFileId, into dst, a plain FileId. The strategy here is an optional
     * Files.DeduplicateStrategy, not the ResolveConflicts used by copy-file.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("move-to")
    @Tag("4")
    @Example("")
    public @NonNull
    FileSyncResult<FileResult> moveTo(
            @Param("move-to-request") @Example("")
            @NonNull MoveToRequest request);

    /**
     * Has neither a tag nor Transactionless. The whole file content arrives as one base64 string
     * in the request instead of going through stream-create and stream-commit.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("quick-file")
    public @NonNull
    FileSyncResult<FileResult> quickFile(
            @Param("quick-file-request") @Example("")
            @NonNull QuickFileRequest request);

    /**
     * options is nullable, so a caller may list with no options at all; each page holds the
     * lighter FileResultLite.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-all")
    @Tag("4")
    @Example("")
    public @NonNull
    FileSyncResult<Pager<FileResultLite>> listAll(
            @Param("options") @Nullable @Example("")
            ListOptions options);

    /**
     * Same parameter and result types as list-all. Any difference in hashing is decided by the
     * implementation behind this command name, not by this signature.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-all-calc-hashes")
    @Tag("4")
    @Example("")
    public @NonNull
    FileSyncResult<Pager<FileResultLite>> listAllCalcHashes(
            @Param("options") @Nullable @Example("")
            ListOptions options);

    /**
     * Unlike the two flat listings, this needs a non-null root FileId and pages full FileResult
     * objects.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recursive")
    @Tag("4")
    @Example("")
    public @NonNull
    FileSyncResult<Pager<FileResult>> listRecursive(
            @Param("root") @Example("")
            @NonNull FileId root,
            @Param("options") @Nullable @Example("")
            ListOptions options);

    /**
     * The only command that returns a bare Integer instead of a FileSyncResult; mkdir, delete and
     * copy-file also report a writeOpsCount inside their results.
     */
    @Authorisation(Authorisation.Type.user)
    @Transactionless
    @Command("write-ops-count")
    public @NonNull
    @Example("")
    Integer getWriteOpsCount();

    /**
     * CopyRequest carries a non-null ResolveConflicts strategy and a separate destination name,
     * which MoveToRequest lacks.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("copy-file")
    @Tag("4")
    @Description("Copy files based on CopyRequest object passed.")
    @Result("Returns FileSyncResult containing FileResult object and write operations count (writeOpsCount).")
    public @NonNull
    FileSyncResult<FileResult> copyFile(
            @Param("copy-request")
            @Example("")
            @NonNull CopyRequest copyRequest);

    class UrlRequest {
        private @NonNull
        SyncFileId id;
        private @NonNull
        DataType type;
        private @NonNull
        String revision;
        private @NonNull
        Long duration;

        public @NonNull
        Long getDuration() {
            return duration;
        }

        public @NonNull
        SyncFileId getId() {
            return id;
        }

        public @NonNull
        String getRevision() {
            return revision;
        }

        public @NonNull
        DataType getType() {
            return type;
        }

        public void setDuration(@NonNull Long duration) {
            this.duration = duration;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        public void setRevision(@NonNull String revision) {
            this.revision = revision;
        }

        public void setType(@NonNull DataType type) {
            this.type = type;
        }
    }

    /**
     * Extends the create request with a session string and an expected write-op timestamp, both
     * meant for the stream-create command.
     */
    class StreamCreateSyncRequest extends StreamCreateRequest {

        /**
         * A boxed Long that stays null unless set. Neither constructor stamps it, unlike
         * SyncFileId(String).
         */
        private Long expectedWriteOpTimestamp;
        private @Nullable
        String session;

        /**
         * Leaves session null; of() builds on this constructor and then sets every field itself.
         */
        public StreamCreateSyncRequest() {
            super();
        }

        /**
         * Draws a fresh random UUID as the session, so two requests built from the same name still
         * get different sessions.
         */
        public StreamCreateSyncRequest(String name) {
            super(name);
            session = UUID.randomUUID().toString();
        }

        /**
         * Copies base field by field rather than casting: thirteen inherited properties are read
         * from base, then the session and timestamp come from the arguments. A property later
         * added to StreamCreateRequest is not carried over unless a line is added here. base must
         * be non-null, because getType() is called on it directly, while session and timestamp may
         * be null.
         */
        public static StreamCreateSyncRequest of(StreamCreateRequest base, String session, Long expectedWriteOpTimestamp) {
            StreamCreateSyncRequest result = new StreamCreateSyncRequest();
            result.setType(base.getType());
            result.setId(base.getId());
            result.setRevision(base.getRevision());
            result.setParent(base.getParent());
            result.setName(base.getName());
            result.setDescription(base.getDescription());
            result.setContentType(base.getContentType());
            result.setAllowIdxRename(base.isAllowIdxRename());
            result.setStrategy(base.getStrategy());
            result.setResetSharing(base.isResetSharing());
            result.setRevsGen(base.getRevsGen());
            result.setPublicShareAccess(base.getPublicShareAccess());
            result.setFileSize(base.getFileSize());
            // Taken from the argument alone, so passing null leaves the copy without a session, as
            // the no-argument constructor already did.
            result.setSession(session);
            result.setExpectedWriteOpTimestamp(expectedWriteOpTimestamp);
            return result;
        }

        public Long getExpectedWriteOpTimestamp() {
            return expectedWriteOpTimestamp;
        }

        public
        @Nullable
        String getSession() {
            return session;
        }

        public void setExpectedWriteOpTimestamp(Long expectedWriteOpTimestamp) {
            this.expectedWriteOpTimestamp = expectedWriteOpTimestamp;
        }

        public void setSession(@Nullable String session) {
            this.session = session;
        }
    }

    class StreamCommitRequest {
        private @NonNull
        FileId entryId;
        private @NonNull
        String revision;
        private @NonNull
        DataType type;
        private Long expectedWriteOpTimestamp;

        public StreamCommitRequest() {
            super();
        }

        /**
         * Builds entryId from name and a random UUID revision; type and expectedWriteOpTimestamp
         * stay null until set.
         */
        public StreamCommitRequest(String name) {
            entryId = new FileId(name);
            revision = UUID.randomUUID().toString();
        }

        public
        @NonNull
        FileId getEntryId() {
            return entryId;
        }

        public Long getExpectedWriteOpTimestamp() {
            return expectedWriteOpTimestamp;
        }

        public
        @NonNull
        String getRevision() {
            return revision;
        }

        public
        @NonNull
        DataType getType() {
            return type;
        }

        public void setEntryId(@NonNull FileId entryId) {
            this.entryId = entryId;
        }

        public void setExpectedWriteOpTimestamp(Long expectedWriteOpTimestamp) {
            this.expectedWriteOpTimestamp = expectedWriteOpTimestamp;
        }

        public void setRevision(@NonNull String revision) {
            this.revision = revision;
        }

        public void setType(@NonNull DataType type) {
            this.type = type;
        }
    }

    /**
     * Wrapper class of FileId holding expected write operation timestamp (expectedWriteOpTimestamp) that is passed by the
     * client api calls showing when write operation occurred. In case this value does not match the corresponding FileEntry
     * write operation timestamp the client should get the latest by calling FilesSync.details API method
     */
    @Example("")
    @Description("Wrapper class of FileId holding expected write operation timestamp (expectedWriteOpTimestamp) that is passed by the " +
            "client api calls showing when write operation occurred. In case this value does not match the corresponding FileEntry " +
            "write operation timestamp the client should get the latest by calling FilesSync.details API method")
    class SyncFileId extends FileId {
        private static final long serialVersionUID = 215601721928434239L;

        /**
         * Null unless a constructor or of() sets it. The setter is package-private, so code
         * outside this package cannot change it after construction.
         */
        private Long expectedWriteOpTimestamp;

        /**
         * Leaves the timestamp null, unlike SyncFileId(String), which stamps the current time.
         */
        public SyncFileId() {
        }

        /**
         * Package-private; of() is the public way to reach this constructor.
         */
        SyncFileId(String account, String key, FileId parent, String name, Long timestamp) {
            super(account, key, parent, name);
            setExpectedWriteOpTimestamp(timestamp);
        }

        /**
         * Returns null for a null base instead of throwing. Otherwise it copies account, key,
         * parent and name, then attaches the given timestamp; for example, of(id, 42L) gives an id
         * with the same four fields whose getExpectedWriteOpTimestamp() is 42.
         */
        public static SyncFileId of(FileId base, Long timestamp) {
            return base == null ? null : new SyncFileId(base.getAccount(), base.getKey(), base.getParent(), base.getName(), timestamp);
        }

        public Long getExpectedWriteOpTimestamp() {
            return expectedWriteOpTimestamp;
        }

        void setExpectedWriteOpTimestamp(Long expectedWriteOpTimestamp) {
            this.expectedWriteOpTimestamp = expectedWriteOpTimestamp;
        }

        /**
         * Stamps System.currentTimeMillis(), so the value records when this object was built, not
         * the entry's real last write. The single-name constructors of the rename, delete,
         * restore, copy and move requests all rely on it.
         */
        SyncFileId(String name) {
            super(name);
            expectedWriteOpTimestamp = System.currentTimeMillis();
        }
    }

    @Description("MkDir request holding parent id (pid) which is FileId,  the name of the newly created directory and strategy (Files.DeduplicateStrategy)")
    @Example("")
    class MkDirRequest {
        private @NonNull
        FileId pid;
        private @NonNull
        String name;
        private @Nullable
        Files.DeduplicateStrategy strategy;
        /**
         * Has no nullness annotation and defaults to null. The setter stores the given map
         * reference as is, and the getter returns that same reference.
         */
        private Map<String, String> metadata;

        /**
         * Uses one name for both the parent FileId and the new directory name; new
         * MkDirRequest("docs/") gives pid = new FileId("docs/") and name "docs/". strategy and
         * metadata stay null.
         */
        public MkDirRequest(String name) {
            pid = new FileId(name);
            this.name = name;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }

        public
        @NonNull
        String getName() {
            return name;
        }

        public
        @NonNull
        FileId getPid() {
            return pid;
        }

        public
        @Nullable
        Files.DeduplicateStrategy getStrategy() {
            return strategy;
        }

        public void setMetadata(Map<String, String> metadata) {
            this.metadata = metadata;
        }

        public void setName(@NonNull String name) {
            this.name = name;
        }

        public void setPid(@NonNull FileId pid) {
            this.pid = pid;
        }

        public void setStrategy(
                @Nullable Files.DeduplicateStrategy strategy) {
            this.strategy = strategy;
        }

        public MkDirRequest() {
        }
    }

    @Description("File rename request containing SyncFileId object of the file/dir to rename, the newname String param and strategy for the operation (fail, override, duplicate).")
    class FileRenameRequest {
        private @NonNull
        SyncFileId id;
        private @NonNull
        String newname;
        private @Nullable
        Files.DeduplicateStrategy strategy;

        /**
         * Builds the SyncFileId from the new name itself, time-stamped now, and leaves strategy
         * null.
         */
        public FileRenameRequest(String newname) {
            id = new SyncFileId(newname);
            this.newname = newname;
        }

        public
        @NonNull
        SyncFileId getId() {
            return id;
        }

        public
        @NonNull
        String getNewname() {
            return newname;
        }

        public
        @Nullable
        Files.DeduplicateStrategy getStrategy() {
            return strategy;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        public void setNewname(@NonNull String newname) {
            this.newname = newname;
        }

        public void setStrategy(
                @Nullable Files.DeduplicateStrategy strategy) {
            this.strategy = strategy;
        }

        public FileRenameRequest() {
        }
    }

    /**
     * File delete request containing SyncFileId with the expected write operation timestamp that should be deleted. Revision
     * param is not used now.
     */
    @Example("")
    @Description("File delete request containing SyncFileId with the expected write operation timestamp that should be deleted. Revision " +
            "param is not used now.")
    class FileDeleteRequest {
        private @NonNull
        SyncFileId id;
        private @Nullable
        String revision;

        /**
         * The SyncFileId comes from name, stamped with the current time, and revision is a random
         * UUID string.
         */
        public FileDeleteRequest(String name) {
            id = new SyncFileId(name);
            revision = UUID.randomUUID().toString();
        }

        public
        @NonNull
        SyncFileId getId() {
            return id;
        }

        public
        @Nullable
        String getRevision() {
            return revision;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        public void setRevision(
                @Nullable String revision) {
            this.revision = revision;
        }

        public FileDeleteRequest() {
        }
    }

    class RestoreRevisionRequest {
        private @NonNull
        String revision;
        private @NonNull
        SyncFileId id;

        /**
         * Same pattern as FileDeleteRequest(String): a SyncFileId stamped now, and a random UUID
         * revision until setRevision supplies another.
         */
        public RestoreRevisionRequest(String name) {
            this.id = new SyncFileId(name);
            revision = UUID.randomUUID().toString();
        }

        public
        @NonNull
        SyncFileId getId() {
            return id;
        }

        public
        @NonNull
        String getRevision() {
            return revision;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        public void setRevision(@NonNull String revision) {
            this.revision = revision;
        }

        public RestoreRevisionRequest() {
        }
    }

    @Description("Used for copy operations. Copy from src SyncFileId object to dst FileId object using passed strategy.")
    class CopyRequest {
        private @NonNull
        SyncFileId src;
        private @NonNull
        FileId dst;
        private @NonNull
        ResolveConflicts strategy;
        private @NonNull
        String dstName;

        public CopyRequest(String name) {
            src = new SyncFileId(name);
            dst = new FileId(name);
        }

        public
        @NonNull
        FileId getDst() {
            return dst;
        }

        public
        @NonNull
        String getDstName() {
            return dstName;
        }

        public
        @NonNull
        SyncFileId getSrc() {
            return src;
        }

        public
        @NonNull
        ResolveConflicts getStrategy() {
            return strategy;
        }

        public void setDst(@NonNull FileId dst) {
            this.dst = dst;
        }

        public void setDstName(@NonNull String dstName) {
            this.dstName = dstName;
        }

        public void setSrc(@NonNull SyncFileId src) {
            this.src = src;
        }

        public void setStrategy(@NonNull ResolveConflicts strategy) {
            this.strategy = strategy;
        }

        public CopyRequest() {
        }
    }

    @Description("Used for move operations. Move from src SyncFileId object to dst FileId object using passed strategy.")
    class MoveToRequest {
        private @NonNull
        SyncFileId src;
        private @NonNull
        FileId dst;
        private @Nullable
        Files.DeduplicateStrategy strategy;

        /**
         * Like CopyRequest(String), but there is no destination-name field and strategy is
         * nullable, so only src and dst are filled.
         */
        public MoveToRequest(String name) {
            src = new SyncFileId(name);
            dst = new FileId(name);
        }

        public
        @NonNull
        FileId getDst() {
            return dst;
        }

        public
        @NonNull
        SyncFileId getSrc() {
            return src;
        }

        public
        @Nullable
        Files.DeduplicateStrategy getStrategy() {
            return strategy;
        }

        public void setDst(@NonNull FileId dst) {
            this.dst = dst;
        }

        public void setSrc(@NonNull SyncFileId src) {
            this.src = src;
        }

        public void setStrategy(
                @Nullable Files.DeduplicateStrategy strategy) {
            this.strategy = strategy;
        }

        public MoveToRequest() {
        }
    }

    class QuickFileRequest {
        /**
         * The entire file content as base64 text, sent in the request itself.
         */
        private @NonNull
        String base64content;
        private @NonNull
        String contentType;
        private @Nullable
        FileId parent;
        private @NonNull
        String name;

        /**
         * Sets parent to a FileId built from name and sets name itself. base64content and
         * contentType stay null until their setters run.
         */
        public QuickFileRequest(String name) {
            parent = new FileId(name);
            this.name = name;
        }

        public
        @NonNull
        String getBase64content() {
            return base64content;
        }

        public
        @NonNull
        String getContentType() {
            return contentType;
        }

        public
        @NonNull
        String getName() {
            return name;
        }

        public
        @Nullable
        FileId getParent() {
            return parent;
        }

        public void setBase64content(@NonNull String base64content) {
            this.base64content = base64content;
        }

        public void setContentType(@NonNull String contentType) {
            this.contentType = contentType;
        }

        public void setName(@NonNull String name) {
            this.name = name;
        }

        public void setParent(@Nullable FileId parent) {
            this.parent = parent;
        }

        public QuickFileRequest() {
        }
    }

}
