/*
 * Declares the file-command surface of the connect server as a Java interface, with no logic of
 * its own. Every method is marked for user authorisation and bound to a @Command string, and each
 * argument to a @Param name. The commands cover several groups: creating, copying and moving
 * entries, with an optional conflict strategy; paged listing, search and counts; stream creation
 * and commit; signed urls and thumbnails; delete, bin and revisions; recents, backup and
 * favorites; and sharing. The nested classes are plain request and result holders. The example
 * builders build sample Pager values that the @Example annotations point to by class.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ShareAccess;
import com.fenlerel.connect.common.files.BackupFileInfo;
import com.fenlerel.connect.common.files.ChangedListPager;
import com.fenlerel.connect.common.files.CopyJobAndSharedLink;
import com.fenlerel.connect.common.files.CopyNowAndSharedLink;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.DeltaResult;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.files.FavoriteFileResult;
import com.fenlerel.connect.common.files.FileFilter;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileOpProgress;
import com.fenlerel.connect.common.files.FilePath;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.FileRevisionResult;
import com.fenlerel.connect.common.files.FileUrl;
import com.fenlerel.connect.common.files.FilesStorage;
import com.fenlerel.connect.common.files.FlatSearchRequest;
import com.fenlerel.connect.common.files.ListBinsRequest;
import com.fenlerel.connect.common.files.ListFilesSortOptions;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.files.ListSharedFilesRequest;
import com.fenlerel.connect.common.files.OfferBackupRequest;
import com.fenlerel.connect.common.files.OfferBackupResponse;
import com.fenlerel.connect.common.files.Pager;
import com.fenlerel.connect.common.files.PagerWithTimestamp;
import com.fenlerel.connect.common.files.RecentFile;
import com.fenlerel.connect.common.files.ResolveConflicts;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.connect.common.files.SearchRequest;
import com.fenlerel.connect.common.files.SharedFileResult;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.files.StreamStatus;
import com.fenlerel.connect.common.files.ThumbResult;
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

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Path("files")
@Server(resource = "/api", value = Server.Type.connect)
public interface Files {

    /**
     * Interface fields are implicitly public static final. This is therefore a compile-time
     * constant, shared by every implementer and caller without qualification inside the interface.
     */
    String REVISIONID = "REVISION";

    /**
     * Eight methods accept this as a nullable "strategy" argument: mkdirAdv, mkdirAndMeta, the
     * three-argument copy, copyNow, copyNowAndShare, copyAndShare, the three-argument moveTo and
     * fileRenameAdv. The four-argument copy takes ResolveConflicts instead. Renaming or reordering
     * the lower-case constants changes the name() and ordinal() values that any code built on them
     * sees.
     */
    enum DeduplicateStrategy {
        fail,
        override,
        duplicate
    }

    // create
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir")
    @Tag("4")
    @NonNull
    @Example({
            "Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory"
    })
    FileResult mkdir(@Example("") @Param("parent") @NonNull FileId parent,
                     @Example("dir1/") @Param("name") @NonNull String name);

    @Authorisation(Authorisation.Type.user)
    @Command("mkdir-mod")
    @Tag("4")
    @NonNull
    @Example({
            "Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "forceModified to set modified date to the created entry",
            "Returns FileResult object containing the key of the new directory"
    })
    FileResult mkdir(@Example("") @Param("parent") @NonNull FileId parent,
                     @Example("dir1/") @Param("name") @NonNull String name,
                     @Example("") @Param("force-modified") Date forceModified);

    /**
     * Same parent and name as mkdir plus a nullable DeduplicateStrategy. The Java name mkdirAdv
     * keeps it separate from the mkdir overloads, even though the argument counts would already
     * differ.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir-adv")
    @Tag("4")
    @NonNull
    @Example({
            "Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory"
    })
    FileResult mkdirAdv(@Example("") @Param("parent") @NonNull FileId parent,
                        @Example("dir1/") @Param("name") @NonNull String name,
                        @Example("dir1/") @Param("strategy") @Nullable DeduplicateStrategy strategy);

    @Authorisation(Authorisation.Type.user)
    @Command("mkdir-meta")
    @Tag("4")
    @NonNull
    @Example({
            "Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory"
    })
    FileResult mkdirAndMeta(@Example("") @Param("parent") @NonNull FileId parent,
                            @Example("dir1/") @Param("name") @NonNull String name,
                            @Example("a:b") @Param("metadata") @Nullable Map<String, String> metadata,
                            @Example("dir1/") @Param("strategy") @Nullable DeduplicateStrategy strategy);

    @Authorisation(Authorisation.Type.user)
    @Command("quick-file")
    @NonNull
    FileResult quickFile(@Param("parent") @Nullable FileId parent,
                         @Param("name") @NonNull String name,
                         @Param("content-type") @NonNull String contentType,
                         @Param("content") @NonNull String content);

    /**
     * Unlike copyNow, this returns a Long rather than a FileResult. It takes an explicit target
     * name and resolves clashes with ResolveConflicts, not DeduplicateStrategy. progress also
     * takes a Long, named "operation".
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy")
    @Tag("4")
    @NonNull
    @Example("")
    Long copy(@Param("src") @NonNull FileId src,
              @Param("dst") @NonNull FileId dst,
              @Param("name") @NonNull String name,
              @Param("strategy") @Nullable ResolveConflicts strategy);

    /**
     * Overloads copy by dropping the name argument and swapping ResolveConflicts for
     * DeduplicateStrategy. With three parameters against four, Java resolves the two overloads by
     * arity.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-adv")
    @Tag("4")
    @NonNull
    @Example("")
    Long copy(@Param("src") @NonNull FileId src,
              @Param("dst") @NonNull FileId dst,
              @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Same three arguments as the three-argument copy, but the return type is a FileResult instead
     * of a Long.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-now")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult copyNow(@Param("src") @NonNull FileId src,
                       @Param("dst") @NonNull FileId dst,
                       @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Extends copyNow with a nullable share policy string, sent as "share". The result type pairs
     * the copy outcome with a link, so one call does both steps.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-now-and-share")
    @Tag("4")
    @NonNull
    @Example("")
    CopyNowAndSharedLink copyNowAndShare(@Param("src") @NonNull FileId src,
                                         @Param("dst") @NonNull FileId dst,
                                         @Param("strategy") @Nullable DeduplicateStrategy strategy,
                                         @Param("share") @Nullable String sharePolicy);

    /**
     * Counterpart of copyNowAndShare built on the three-argument copy. It has the same four
     * arguments but returns CopyJobAndSharedLink.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-adv-and-share")
    @Tag("4")
    @NonNull
    @Example("")
    CopyJobAndSharedLink copyAndShare(@Param("src") @NonNull FileId src,
                                      @Param("dst") @NonNull FileId dst,
                                      @Param("strategy") @Nullable DeduplicateStrategy strategy,
                                      @Param("share") @Nullable String sharePolicy);

    // list
    @Authorisation(Authorisation.Type.user)
    @Command("list")
    @Tag("4")
    @NonNull
    @Example("")
    Pager<FileResult> list(@Example("") @Param("root") @NonNull FileId root,
                           @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * Takes a list of FileIds and returns a List of FilePath, not a Pager, so all results come
     * back in one response. listFilesUrl accepts the same input shape and returns FileUrl entries
     * instead.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-files-path")
    @Description({
            "For the given collection of file ids the server will return the physical path to the files in the ms-connect buckets",
            "All the IDs should point to a file, not a directory. An errorParamParsing will be raised otherwise",
            "Maximum number of ids to pass - 128",
    })
    @Example("")
    List<FilePath> listFilesPath(@Description("Collection of file ids. No more than 20")
                                 @Example("3")
                                 @Param("ids")
                                 @NonNull List<FileId> ids);

    /**
     * Mirrors listFilesPath argument for argument. Only the element type of the returned list
     * differs, so a caller can feed one id list to either command.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-files-url")
    @Description({
            "For the given collection of file ids the server will compose and return the public cloud storage uris to the binary source of the file",
            "All the IDs should point to a file, not a directory. An errorParamParsing will be raised otherwise",
            "Maximum number of ids to pass - 128",
    })
    @Example("")
    List<FileUrl> listFilesUrl(@Description("Collection of file ids. No more than 20")
                               @Example("3")
                               @Param("ids")
                               @NonNull List<FileId> ids);

    /**
     * Uses the same ListSharedFilesRequest type as countSharedByMe. One request object can
     * therefore fetch a page here and the total there.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-shared-by-me")
    @Description({
            "Returns a flat list of files that I shared ",
            "1. Publicly ",
            "2. Shared via chat files",
            "Request object contains: sort,filter,pagination options",
            "Sort : name,extension,created,modified,deleted,contentType,shared,size;'Shared' means when was addded to group or publicly shared",
            "Filter: name subsctring or a list of extensions",
            "Options: list size and pagination cursor"
    })
    @Tag("4")
    @NonNull
    @Example("")
    Pager<FileResult> listSharedByMe(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    @Authorisation(Authorisation.Type.user)
    @Command("count-shared-by-me")
    @Description({
        "Returns count of the flat list of files that I shared "
    })
    @Tag("4")
    @NonNull
    @Example("")
    Integer countSharedByMe(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Returns SharedFileResult elements rather than the FileResult used by listSharedByMe,
     * although both take the same request type.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-shared-with-me")
    @Description({
            "Returns a flat list of files that are shared with me",
            "1. Publicly shared files that I have opened at least once",
            "2. Shared via chat files",
            "Request object contains: sort,filter,pagination options",
            "Sort : name,extension,created,modified,deleted,contentType,shared,size;'Shared' means when file was opened in case 1, and when file is shared in case 2. ",
            "Filter: name subsctring or a list of extensions",
            "Options: list size and pagination cursor"
    })
    @Tag("4")
    @NonNull
    @Example("")
    Pager<SharedFileResult> listSharedWithMe(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Same request and element type as listSharedWithMe. Only the Java name and the command string
     * separate the two, and countSharedWithMeRecursive is its count partner.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-shared-with-me-recursive")
    @Description({
            "Returns a flat list of files that are shared with me",
            "1. Publicly shared files that I have opened at least once",
            "2. Shared via chat files",
            "Request object contains: sort,filter,pagination options",
            "Sort : name,extension,created,modified,deleted,contentType,shared,size;'Shared' means when file was opened in case 1, and when file is shared in case 2. ",
            "Filter: name subsctring or a list of extensions",
            "Options: list size and pagination cursor"
    })
    @Tag("4")
    @NonNull
    @Example("")
    Pager<SharedFileResult> listSharedWithMeRecursive(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Pairs with listSharedWithMe through the shared ListSharedFilesRequest type and returns a
     * boxed Integer.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("count-shared-with-me")
    @Description({"Returns the estimated count of the flat list of files that are shared with me"})
    @Example("")
    @Tag("4")
    @NonNull
    Integer countSharedWithMe(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Pairs with listSharedWithMeRecursive in the same way that countSharedWithMe pairs with
     * listSharedWithMe.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("count-shared-with-me-recursive")
    @Description({"Returns the estimated count of the flat list of files that are shared with me"})
    @Example("")
    @Tag("4")
    @NonNull
    Integer countSharedWithMeRecursive(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * The first Description element is a Java text block. Because the closing delimiter sits on
     * the content line, the string has no trailing newline. Its incidental indentation is
     * stripped, so it reads like the plain string elements after it.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-dir-paths")
    @Description({"""
            For the given directory the server will collect the immediate children of it and will return the the physical path to the files in the ms-connect buckets""",
            "The ID should point to a directory.",
            "Maximum results to return - 128",
            "No specific order applies",
            "For all immediate children of the directory that are directories themselves - the server will return a result with an empty url - so the client application can drill down with recursion"
    })
    @Example(builder = ListDirPathsExampleBuilder.class)
    Pager<FilePath> listDirPaths(@Description("") @Example("") @Param("id") @NonNull FileId id,
                                 @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * Takes the same arguments as listDirPaths and returns FileUrl pages, with its sample built by
     * ListDirUrlsExampleBuilder at the end of the interface.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-dir-urls")
    @Description({"For the given directory the server will collect the immediate children of it and will compose and return the public cloud storage uris to the binary source of the files",
            "The ID should point to a directory.",
            "Maximum results to return - 128",
            "No specific order applies",
            "For all immediate children of the directory that are directories themselves - the server will return a result with an empty url - so the client application can drill down with recursion"
    })
    @Example(builder = ListDirUrlsExampleBuilder.class)
    Pager<FileUrl> listDirUrls(@Description("") @Example("") @Param("id") @NonNull FileId id,
                               @Example("") @Param("options") @NonNull ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("list-dirs")
    @Description({
            "Used the same way as the method list with the same parameters",
            "Results contain only folders; Files are skipped"
    })
    @Tag("4")
    @NonNull
    @Example("")
    Pager<FileResult> listDirs(@Example("") @Param("root") @NonNull FileId root,
                               @Example("") @Param("options") @NonNull ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("search")
    @Tag("4")
    @NonNull
    @Example("Search recursively inside a directory")
    Pager<FileResult> search(@Example("") @Param("root") @NonNull FileId root,
                             @Example("mydocument") @Param("filter") @Nullable FileFilter filter,
                             @Example("") @Param("options") @Nullable ListOptions options);

    /**
     * Packs all criteria into one SearchRequest. countAdv accepts the same type, so one request
     * can drive both the page and its count.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("search-adv")
    @Tag("4")
    @NonNull
    @Example("Advance search recursively inside a directory")
    Pager<FileResult> searchAdv(@Example("") @Param("request") @NonNull SearchRequest request);

    /**
     * Takes the SearchRequest of searchAdv and returns a boxed Integer instead of a Pager.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("count-adv")
    @Description("Count method to return the count of the would-be search-adv result")
    @Tag("4")
    @NonNull
    Integer countAdv(@Example("") @Param("request") @NonNull SearchRequest request);

    /**
     * Takes a single StreamCreateRequest and returns a StreamCreateResponse. streamCreateVersion
     * reuses both types and adds a session string.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create")
    @Tag("1")
    @NonNull
    @Example("")
    StreamCreateResponse streamCreate(@Example("") @Param("request") @NonNull StreamCreateRequest request);

    /**
     * Same request and response types as streamCreate plus a nullable session string. A caller may
     * leave the session out and still pass the same request object.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create-version")
    @Tag("1")
    @NonNull
    @Example("")
    StreamCreateResponse streamCreateVersion(@Example("") @Param("request") @NonNull StreamCreateRequest request,
                                             @Example("") @Param("session") @Nullable String session);

    @Authorisation(Authorisation.Type.user)
    @Command("stream-commit")
    @Tag("1")
    @NonNull
    @Example("")
    FileResult streamCommit(@Example("") @Param("id") @NonNull FileId id,
                            @Example("") @Param("revision") @NonNull String revision,
                            @Example("") @Param("stream-type") @NonNull DataType stream);

    /**
     * A boxed Void return can only ever hold null, so callers learn nothing from the value beyond
     * the call completing.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-update-status")
    @Tag("1")
    @NonNull
    @Example("")
    Void streamUpdateStatus(@Example("") @Param("id") @NonNull FileId id,
                            @Example("") @Param("status") @NonNull StreamStatus status);

    @Authorisation(Authorisation.Type.user)
    @Command("auto-meta-generated")
    @Tag("1")
    @NonNull
    @Example("")
    Void autoMetaGenerated(@Param("file-path") @Example("gs://<bucket>/<drive>/<filekey>/<revision>/file") @NonNull String filePath,
                           @Param("meta") @Example("{'a':'b'}") @NonNull Map<String, String> meta);

    /**
     * Takes only the thumbnail path string, shaped like the example value. It returns Void, like
     * the other path-addressed commands.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-thumb-generated")
    @Tag("1")
    @NonNull
    @Example("")
    Void autoThumbGenerated(@Param("thumb-path") @Example("gs://<bucket>/<drive>/<filekey>/<revision>/<autothumb>") @NonNull String thumbPath);

    /**
     * Takes the file path in the same form as autoMetaGenerated and returns Void.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("assign-self-thumb")
    @Tag("1")
    @NonNull
    @Example("")
    @Description({
            "When image resolution is less that defined thumbnails resolution, ",
            "we do not need to generate thumbnails, the original image can be ",
            "assigned and returned as thumbnail instead"
    })
    Void assignSelfThumb(@Param("file-path") @Example("gs://<bucket>/<drive>/<filekey>/<revision>/file") @NonNull String filePath);

    @Authorisation(Authorisation.Type.user)
    @Command("quick-file-read")
    @Nullable
    String quickFileRead(@Param("id") @NonNull FileId id);

    /**
     * Returns the url as a bare String with an absolute expiry Date. urlAndRevision takes the same
     * four arguments and also returns the revision.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url")
    @Tag("4")
    @NonNull
    @Example("")
    String url(@Example("") @Param("id") @NonNull FileId id,
               @Example("") @Param("revision") @NonNull String revision,
               @Example("") @Param("type") @NonNull DataType type,
               @Example("") @Param("expires") @NonNull Date expires);

    /**
     * Plain mutable holder returned by the three urlAndRevision commands. Its public no-argument
     * constructor and setters follow the JavaBeans pattern, which lets a serializer build it one
     * property at a time.
     */
    class UrlAndRevision {
        private String url;
        private String revision;

        /**
         * Leaves both url and revision null until the setters run.
         */
        public UrlAndRevision() {
        }

        /**
         * Assigns the two values as given, with no checks; null is accepted for either.
         */
        public UrlAndRevision(String url, String revision) {
            this.url = url;
            this.revision = revision;
        }

        // example instance; the argument is ignored
        public UrlAndRevision(String ignore) {
            // A fixed literal url, identical in every instance built through this constructor.
            this.url = "https://path-to-binary";
            // A fresh random UUID on every call, so two instances built this way have different
            // revisions but the same url.
            this.revision = UUID.randomUUID().toString();
        }

        public String getRevision() {
            return revision;
        }

        public String getUrl() {
            return url;
        }

        public void setRevision(String revision) {
            this.revision = revision;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

    /**
     * Takes the same arguments as url but wraps the result in UrlAndRevision, so the caller also
     * learns which revision the url points to.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision")
    @Tag("4")
    @NonNull
    @Example("")
    UrlAndRevision urlAndRevision(@Example("") @Param("id") @NonNull FileId id,
                                  @Example("") @Param("revision") @NonNull String revision,
                                  @Example("") @Param("type") @NonNull DataType type,
                                  @Example("") @Param("expires") @NonNull Date expires);

    /**
     * Replaces the absolute expires Date of urlAndRevision with a Long duration. Everything else,
     * including the return type, stays the same.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision-adv")
    @Tag("4")
    @NonNull
    @Example("")
    UrlAndRevision urlAndRevisionAdv(@Example("") @Param("id") @NonNull FileId id,
                                     @Example("") @Param("revision") @NonNull String revision,
                                     @Example("") @Param("type") @NonNull DataType type,
                                     @Example("") @Param("duration") @NonNull Long duration);

    /**
     * Shares the argument list and return type of urlAndRevisionAdv. Its command string
     * "url-and-revision-pretty" does not match its Java name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision-pretty")
    @Tag("4")
    @NonNull
    @Example("")
    UrlAndRevision urlAndRevisionAdvPretty(@Example("") @Param("id") @NonNull FileId id,
                                           @Example("") @Param("revision") @NonNull String revision,
                                           @Example("") @Param("type") @NonNull DataType type,
                                           @Example("") @Param("duration") @NonNull Long duration);

    @Authorisation(Authorisation.Type.user)
    @Command("get-thumb")
    @Tag("4")
    @NonNull
    @Example("")
    ThumbResult getThumb(@Example("") @Param("id") @NonNull FileId id,
                         @Example("") @Param("revision") @Nullable String revision,
                         @Example("") @Param("thumb-type") @NonNull String thumbType);

    // support methods
    @Authorisation(Authorisation.Type.user)
    @Command("revisions")
    @Tag("4")
    @NonNull
    @Example("")
    List<Revision> revisions(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Two-argument overload; the three-argument moveTo adds a nullable DeduplicateStrategy under
     * the command "move-to-adv".
     */
    @Authorisation(Authorisation.Type.user)
    @Command("move-to")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult moveTo(@Param("src") @NonNull FileId src,
                      @Param("dst") @NonNull FileId dst);

    /**
     * Arity separates this overload from moveTo(src, dst). Both return a FileResult.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("move-to-adv")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult moveTo(@Param("src") @NonNull FileId src,
                      @Param("dst") @NonNull FileId dst,
                      @Param("strategy") @Nullable DeduplicateStrategy strategy);

    @Authorisation(Authorisation.Type.user)
    @Command("meta-get")
    @Tag("4")
    @Nullable
    @Example("")
    Map<String, String> metaGet(@Example("") @Param("id") @NonNull FileId id);

    @Authorisation(Authorisation.Type.user)
    @Command("meta-set")
    @Tag("4")
    @Nullable
    @Example("")
    Void metaSet(@Example("") @Param("id") @NonNull FileId id,
                 @Example("") @Param("meta") @Nullable Map<String, String> meta);

    /**
     * Renames with a string map instead of a single new name and reports the outcome as a boxed
     * Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("generic-rename")
    @Tag("4")
    @NonNull
    @Example("")
    Boolean genericFileRename(@Example("") @Param("id") @NonNull FileId id,
                              @Example("") @Param("map") @NonNull Map<String, String> map);

    /**
     * The revision is optional here. filePermanentDelete and fileRestore take only the id.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete")
    @Tag("4")
    @NonNull
    @Example("Delete file or")
    Boolean fileDelete(@Example("") @Param("id") @NonNull FileId id,
                       @Example("") @Param("revision") @Nullable String revision);

    /**
     * Takes no revision, unlike fileDelete and fileDeleteToBin.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-permanent")
    @Tag("4")
    @NonNull
    @Example("Delete file or")
    Boolean filePermanentDelete(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Takes the same optional revision as fileDelete.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-to-bin")
    @Tag("4")
    @NonNull
    @Example("Delete file to bin")
    Boolean fileDeleteToBin(@Example("") @Param("id") @NonNull FileId id,
                            @Example("") @Param("revision") @Nullable String revision);

    /**
     * Takes only the id and reports the result as a boxed Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("restore")
    @Tag("4")
    @NonNull
    @Example("Restore file or")
    Boolean fileRestore(@Example("") @Param("id") @NonNull FileId id);

    /**
     * One of the two commands without parameters, the other being accountStorage, so its scope
     * comes from the call's authorisation alone.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("bin-purge")
    @Tag("4")
    @NonNull
    @Example("Delete file or")
    Boolean binPuge();

    /**
     * Returns only a Boolean. fileRenameWithResult takes the same two arguments and returns the
     * FileResult instead.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename")
    @Tag("4")
    @NonNull
    @Example("")
    Boolean fileRename(@Example("") @Param("id") @NonNull FileId id,
                       @Example("") @Param("new-name") @NonNull String newName);

    /**
     * Adds a nullable DeduplicateStrategy to the rename and returns the resulting FileResult
     * rather than a Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename-adv")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult fileRenameAdv(@Example("") @Param("id") @NonNull FileId id,
                             @Example("") @Param("new-name") @NonNull String newName,
                             @Param("strategy") @Example("dir1/") @Nullable DeduplicateStrategy strategy);

    /**
     * Same inputs as fileRename, but returns a FileResult instead of a Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename-with-result")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult fileRenameWithResult(@Example("") @Param("id") @NonNull FileId id,
                                    @Example("") @Param("new-name") @NonNull String newName);

    /**
     * Combines the rename with a nullable metadata map in one call, using the "a:b" example form
     * of mkdirAndMeta.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename-and-update-meta")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult fileRenameAndUpdateMeta(@Example("") @Param("id") @NonNull FileId id,
                                       @Example("") @Param("new-name") @NonNull String newName,
                                       @Param("metadata") @Example("a:b") @Nullable Map<String, String> metadata);

    @Authorisation(Authorisation.Type.user)
    @Command("storage")
    @Tag("4")
    @NonNull
    @Example("")
    FilesStorage accountStorage();

    /**
     * Paged counterpart of revisions, which returns a whole List for the same id.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-revisions")
    @Tag("4")
    @NonNull
    @Example("")
    Pager<Revision> listRevisions(@Example("") @Param("id") @NonNull FileId id,
                                  @Example("") @Param("options") @NonNull ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("restore-revision")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult restoreRevision(@Example("") @Param("id") @NonNull FileId id,
                               @Example("") @Param("revision") @NonNull String revision);

    @Authorisation(Authorisation.Type.user)
    @Command("files-op-progress")
    @NonNull
    @Example("")
    @Transactionless
    FileOpProgress progress(@Param("operation") @NonNull Long operation);

    /**
     * Looks an entry up by parent FileId and name, using the same argument pair as mkdir.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("find")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult find(@Example("") @Param("parent") @NonNull FileId parent,
                    @Example("") @Param("name") @NonNull String name);

    /**
     * Takes a bare key string rather than a FileId, so no account part is passed.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("find-by-key")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult findByKey(@Example("") @Param("key") @NonNull String key);

    /**
     * Takes the same unannotated Date parameter as the "mkdir-mod" overload of mkdir, under the
     * same wire name "force-modified".
     */
    @Authorisation(Authorisation.Type.user)
    @Command("force-modified")
    @Tag("4")
    @Example("")
    FileResult forceModified(@Example("") @Param("id") @NonNull FileId id,
                             @Example("") @Param("force-modified") Date forceModified);

    @Authorisation(Authorisation.Type.user)
    @Command("file-result")
    @Tag("4")
    @NonNull
    @Example("")
    FileResult fileResult(@Example("") @Param("id") @NonNull FileId id);

    @Authorisation(Authorisation.Type.user)
    @Command("file-revision-result")
    @Tag("4")
    @NonNull
    @Example("")
    FileRevisionResult fileRevisionResult(@Example("") @Param("id") @NonNull FileId id, @Example("") @Param("revision") @NonNull String revision);

    @Authorisation(Authorisation.Type.user)
    @Command("details")
    @Tag("4")
    @NonNull
    @Example("")
    @Transactionless
    Details details(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Returns a plain List rather than a Pager and takes ListFilesSortOptions instead of
     * ListOptions.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-sorted-files")
    @Tag("4")
    @NonNull
    @Example("")
    List<FileResult> listSortedFiles(@Example("") @Param("root") @NonNull FileId root,
                                     @Example("") @Param("options") @NonNull ListFilesSortOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("list-bin")
    @Tag("4")
    @NonNull
    @Example("")
    Pager<FileResult> listBin(@Param("request") @Nullable ListBinsRequest request);

    @Authorisation(Authorisation.Type.user)
    @Command("list-recursive")
    @Tag("4")
    @Transactionless
    @NonNull
    @Example("")
    Pager<FileResult> listRecursive(@Example("") @Param("root") @NonNull FileId root,
                                    @Example("") @Param("options") @Nullable ListOptions options);

    /**
     * category has no null annotation. removeRecentOpt takes the same two arguments and returns a
     * DeltaResult instead of Void.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-recent")
    Void removeRecent(@Param("id") @Example("") @NonNull FileId id,
                      @Param("category") @Example("documents") String category);

    /**
     * Same inputs as removeRecent, but the DeltaResult<Void> return gives the caller a result
     * object instead of only null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-recent-opt")
    DeltaResult<Void> removeRecentOpt(@Param("id") @Example("") @NonNull FileId id,
                                      @Param("category") @Example("documents") String category);

    /**
     * metadata has no null annotation. makeRecentOpt takes the same arguments and returns a
     * DeltaResult holding the RecentFile.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recent")
    Void makeRecent(@Param("id") @NonNull @Example("") FileId id,
                    @Param("metadata") @Example("position") Map<String, String> metadata);

    /**
     * Pairs with makeRecent in the same way that removeRecentOpt pairs with removeRecent.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recent-opt")
    DeltaResult<RecentFile> makeRecentOpt(@Param("id") @NonNull @Example("") FileId id,
                                          @Param("metadata") @Example("position") Map<String, String> metadata);

    /**
     * Element type of the lists taken by makeRecents and makeRecentsOpt. It bundles the two
     * arguments of makeRecent, plus an optional timestamp.
     */
    class MakeRecentRequestItem {

        public MakeRecentRequestItem() {
        }

        /**
         * Leaves timestamp null.
         */
        public MakeRecentRequestItem(FileId fileId, Map<String, String> metadata) {
            this.fileId = fileId;
            this.metadata = metadata;
        }

        /**
         * Delegates to the two-argument constructor through this(...), so fileId and metadata are
         * assigned in one place, and then adds the timestamp.
         */
        public MakeRecentRequestItem(FileId fileId, Map<String, String> metadata, Long timestamp) {
            this(fileId, metadata);
            this.timestamp = timestamp;
        }

        private FileId fileId;
        private Map<String, String> metadata;
        /**
         * Set only by the three-argument constructor. There is no setter, so an instance built
         * otherwise keeps null here.
         */
        private Long timestamp;

        public FileId getFileId() {
            return fileId;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setFileId(FileId fileId) {
            this.fileId = fileId;
        }

        public void setMetadata(Map<String, String> metadata) {
            this.metadata = metadata;
        }
    }

    /**
     * Element type of the list taken by removeRecentsOpt, bundling the two arguments of
     * removeRecent.
     */
    class RemoveRecentRequestItem {

        public RemoveRecentRequestItem() {
        }

        /**
         * Stores both values as given; a null category is accepted.
         */
        public RemoveRecentRequestItem(FileId fileId, String category) {
            this.fileId = fileId;
            this.category = category;
        }

        private FileId fileId;
        private String category;

        public String getCategory() {
            return category;
        }

        public FileId getFileId() {
            return fileId;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setFileId(FileId fileId) {
            this.fileId = fileId;
        }
    }

    @Authorisation(Authorisation.Type.user)
    @Command("remove-recents-opt")
    DeltaResult<Void> removeRecentsOpt(@Param("items") @Example("") @NonNull List<RemoveRecentRequestItem> items);

    /**
     * Batch form of makeRecent that returns the RecentFile list directly.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recents")
    List<RecentFile> makeRecents(@Param("items") @Example("") @NonNull List<MakeRecentRequestItem> items);

    /**
     * Batch form of makeRecentOpt that wraps the whole list of RecentFile results in a single
     * DeltaResult.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recents-opt")
    DeltaResult<List<RecentFile>> makeRecentsOpt(@Param("items") @Example("") @NonNull List<MakeRecentRequestItem> items);

    @Authorisation(Authorisation.Type.user)
    @Command("list-backup-infos")
    @NonNull
    @Example("")
    @Tag("4")
    PagerWithTimestamp<BackupFileInfo> listBackupInfo(@Param("last-checkup") @Example("0") @Nullable Date lastCheckup,
                                                      @Param("options") @Example("") @NonNull ListOptions options);

    /**
     * The Description is one string joined with +, so it stays a single array element. The
     * white-space:pre style on the div keeps its \n breaks when the text is shown as HTML.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("clear-backup")
    @Description({
            "<div style='white-space:pre'>" +
                    "FOR TESTS ONLY!\n" +
                    "clear all backup data associated with all devices or specific device.\n" +
                    "\n" +
                    "device might be:\n" +
                    " - null - delete the backup data associated with the current device\n" +
                    " - \"*\" - delete backup data associated with every device that has backup data\n" +
                    " - \"[specific device id]\" - delete the backup data associated with the specific device\n" +
                    "\n" +
                    "\n" +
                    " Please note that this method is not much optimized since it will be used for testing only\n" +
                    "</div>"
    })
    @NonNull
    @Example("")
    @Tag("4")
    Void clearBackup(@Param("device") @Example("0") @Nullable String device);

    /**
     * As in clearBackup, the text is one concatenated string wrapped in a pre-formatted div. That
     * keeps the JSON samples laid out as written.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("offer-backup")
    @Description({
            "<div style='white-space:pre'>" +
                    "There is a new method: Files#offerBackup with a single argument OfferBackupRequest and returns OfferBackupResponse.\n" +
                    "\n" +
                    "\n" +
                    "Currently OfferBackupRequest contains a single array of Items, and in the future we might add a map of \"renames\".\n" +
                    "\n" +
                    "Each item in the request contains local path and hash.\n" +
                    "Sample request:\n" +
                    "\n" +
                    "{\n" +
                    "  \"items\" : [ {\n" +
                    "    \"localPath\" : \"/a/b/c/1.txt\",\n" +
                    "    \"hash\" : \"thehash1\"\n" +
                    "  }, {\n" +
                    "    \"localPath\" : \"/a/b/c/2.txt\",\n" +
                    "    \"hash\" : \"thehash2\"\n" +
                    "  }, {\n" +
                    "    \"localPath\" : \"/c/3.txt\",\n" +
                    "    \"hash\" : \"thehash3\"\n" +
                    "  }, {\n" +
                    "    \"localPath\" : \"/b/c/4.txt\",\n" +
                    "    \"hash\" : \"thehash4\"\n" +
                    "  }, {\n" +
                    "    \"localPath\" : \"/bb/5.txt\",\n" +
                    "    \"hash\" : \"thehash5\"\n" +
                    "  } ]\n" +
                    "}\n" +
                    "\n" +
                    "\n" +
                    "OfferBackupResponse contains array of results for each item. Each item contains\n" +
                    "- localPath : never empty, matches one of the items passed with the request\n" +
                    "- type: never empty, migh be SAMEHASH, NOTFOUND, DIFFHASH\n" +
                    "- fileId : migh be empty, it contains value ONLY if type != NOTFOUND\n" +
                    "- parentId: might be empty, it contains value ONLY if type ==  NOTFOUND\n" +
                    "- hash: might be empty, it has value only if type != 'NOTFOUND'\n" +
                    "\n" +
                    "Sample response:\n" +
                    "{\n" +
                    "  \"items\" : [ {\n" +
                    "    \"type\" : \"SAMEHASH\",\n" +
                    "    \"fileId\" : {\n" +
                    "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
                    "      \"key\" : \"0d498fbb-afa6-4872-8085-848f0aa7c089\",\n" +
                    "      \"parent\" : null,\n" +
                    "      \"name\" : null\n" +
                    "    },\n" +
                    "    \"parentId\" : null,\n" +
                    "    \"localPath\" : \"/a/b/c/1.txt\",\n" +
                    "    \"hash\" : \"thehash1\"\n" +
                    "  }, {\n" +
                    "    \"type\" : \"DIFFHASH\",\n" +
                    "    \"fileId\" : {\n" +
                    "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
                    "      \"key\" : \"fce03d3d-4074-4b7d-ab68-2dd60363f639\",\n" +
                    "      \"parent\" : null,\n" +
                    "      \"name\" : null\n" +
                    "    },\n" +
                    "    \"parentId\" : null,\n" +
                    "    \"localPath\" : \"/a/b/c/2.txt\",\n" +
                    "    \"hash\" : \"thehash222\"\n" +
                    "  }, {\n" +
                    "    \"type\" : \"NOTFOUND\",\n" +
                    "    \"fileId\" : null,\n" +
                    "    \"parentId\" : {\n" +
                    "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
                    "      \"key\" : \"51975759-863c-40c0-952f-e9ad3977e1f8\",\n" +
                    "      \"parent\" : null,\n" +
                    "      \"name\" : null\n" +
                    "    },\n" +
                    "    \"localPath\" : \"/c/3.txt\",\n" +
                    "    \"hash\" : null\n" +
                    "  }, {\n" +
                    "    \"type\" : \"NOTFOUND\",\n" +
                    "    \"fileId\" : null,\n" +
                    "    \"parentId\" : {\n" +
                    "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
                    "      \"key\" : \"f55f7d3d-da69-41b8-9453-0b64c963d867\",\n" +
                    "      \"parent\" : null,\n" +
                    "      \"name\" : null\n" +
                    "    },\n" +
                    "    \"localPath\" : \"/b/c/4.txt\",\n" +
                    "    \"hash\" : null\n" +
                    "  }, {\n" +
                    "    \"type\" : \"DIFFHASH\",\n" +
                    "    \"fileId\" : {\n" +
                    "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
                    "      \"key\" : \"04826bd0-c034-4a37-b4d6-bbfa3bb7ae93\",\n" +
                    "      \"parent\" : null,\n" +
                    "      \"name\" : null\n" +
                    "    },\n" +
                    "    \"parentId\" : null,\n" +
                    "    \"localPath\" : \"/bb/5.txt\",\n" +
                    "    \"hash\" : \"thehash555\"\n" +
                    "  } ]\n" +
                    "}\n" +
                    "</div>"
    })
    @NonNull
    @Example("")
    @Tag("4")
    OfferBackupResponse offerBackup(@Param("request") @Example("0") @NonNull OfferBackupRequest request);

    /**
     * The Description array is empty. Like listRecentsOpt, it takes a nullable last-update Date
     * and returns a ChangedListPager.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-favorites")
    @Description({
    })
    @NonNull
    @Example("")
    @Tag("4")
    ChangedListPager<FavoriteFileResult> listFavorites(@Param("last-update") @Example("") @Nullable Date lastUpdate,
                                                       @Param("request") @Example("") @NonNull FlatSearchRequest request);

    @Authorisation(Authorisation.Type.user)
    @Command("make-favorite")
    @Description({
    })
    @NonNull
    @Example("")
    @Tag("4")
    DeltaResult<Void> makeFavorite(@Param("id") @Example("") @NonNull FileId id,
                                   @Param("favorite") @Example("") @NonNull Boolean favorite);

    class RecentsFileExampleBuilder implements Example.Builder {
        @Override
        public Object build() {
            // Returns a Pager of two RecentFile entries and a random UUID string, so every call
            // yields a different second argument. The first entry passes null where the second
            // passes a new AccountProfile.
            return new Pager<>(Arrays.asList(new RecentFile(new FileResult("test"),
                            null,
                            "documents",
                            new Date(),
                            RecentFile.Type.created,
                            new HashMap<>() {{
                                // Double-brace initialisation creates an anonymous HashMap
                                // subclass whose instance initializer inserts the entry. The
                                // second entry's empty braces give an empty map of the same kind.
                                // Java 9 and later permit the diamond with such anonymous classes.
                                put("position", "1");
                            }}
                    ),
                    new RecentFile(new FileResult("test"),
                            new AccountProfile(),
                            "music",
                            new Date(),
                            RecentFile.Type.opened,
                            new HashMap<>() {{
                            }}
                    )),
                    UUID.randomUUID().toString()
            );
        }
    }


    /**
     * category and options carry no null annotations, and the sample comes from
     * RecentsFileExampleBuilder.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recents")
    @Example(builder = Files.RecentsFileExampleBuilder.class)
    Pager<RecentFile> listRecents(@Param("category") @Example("documents") String category,
            @Param("options") @Example("options") ListOptions options);


    /**
     * Adds a last-update Date to the arguments of listRecents and returns a ChangedListPager
     * instead of a Pager.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recents-opt")
    ChangedListPager<RecentFile> listRecentsOpt(@Param("last-update") @Example("") Date lastUpdate,
                                                 @Param("category") @Example("documents") String category,
                                                 @Param("options") @Example("options") ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("share-to-group")
    @Description({"Shares a file with a group"})
    @Example("")
    @Result("None")
    Void shareToGroup(
            @Param("id") @Example("test") @Description("Identifier of the file to be shared.") FileId key,
            @Param("group") @Example("2") @Description("Id of the group.") Long groupKey,
            @Param("access") @Example("write") @Description("Either read, write or none") String access);

    /**
     * Takes a typed ShareAccess instead of the boolean used by sharePublicly and returns a String.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("share-publicly-with-access")
    @Description({"Shares publicly a file with given access"})
    @Example("")
    String sharePubliclyWithAccess(
            @Param("id") @Example("test") @Description("Identifier of the file to be shared.") FileId key,
            @Param("access") @Example("write") @Description("read/write/none") ShareAccess share);

    /**
     * The only primitive parameter in the interface: boolean share can never be null, unlike the
     * boxed types elsewhere.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("share-publicly")
    @Description({"Shares publicly a file"})
    @com.fenlerel.connect.common.io.Deprecated("use share-publicly-with-access")
    @Example("")
    String sharePublicly(
            @Param("id") @Example("test") @Description("Identifier of the file to be shared.") FileId key,
            @Param("share") @Example("true") @Description("Share/unshare") boolean share);

    /**
     * Takes a link string and returns Details, the same type that details returns for a FileId.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("read-shared-link")
    @Description({"Reads shareable link"})
    @Example("")
    Details readSharedLink(@Param("link") @Example("link") @Description("Shareable link") String link);

    @Authorisation(Authorisation.Type.user)
    @Command("share")
    @Tag("4")
    @Nullable
    @Example("")
    Void share(@Example("") @Param("id") @NonNull FileId id,
               @Example("") @Param("account") @NonNull String account,
               @Example("") @Param("access") @NonNull String access);

    class ListDirPathsExampleBuilder implements Example.Builder {
        @Override
        public Object build() {
            // Arrays.asList returns a fixed-size list, and the Pager pairs it with a literal
            // cursor string.
            return new Pager<>(Arrays.asList(new FilePath(""), new FilePath("")), "encodedCursorString");
        }
    }
    class ListDirUrlsExampleBuilder implements Example.Builder {
        @Override
        public Object build() {
            // Builds the same shape as ListDirPathsExampleBuilder, with FileUrl elements in place
            // of FilePath.
            return new Pager<> (Arrays.asList(new FileUrl(""), new FileUrl("")), "encodedCursorString");
        }
    }
}
