/*
 * Declares the group command surface of the connect API as an annotated interface: each method is
 * bound by @Command to a named command under path "group" on the connect server's "/api" resource,
 * and each argument is named by @Param. Most mutating operations take a group id and return the
 * resulting GroupProfile, so a caller can refresh its view of a group from one reply. Many
 * commands come in pairs where the "-with-metadata" variant adds a string-to-string metadata map
 * alongside the same arguments. Listing and search methods take an optional ListOptions and most
 * return PaginatedResults; a nested builder supplies the sample page that loadUpdatedGroups names
 * in its @Example.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.BlockedProfile;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventsList;
import com.fenlerel.connect.common.beans.GroupFileOrMember;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.GroupSearchResult;
import com.fenlerel.connect.common.beans.GroupsConfiguration;
import com.fenlerel.connect.common.beans.ListEventsFilter;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Path("group")
@Server(value = Server.Type.connect, resource = "/api")
public interface Groups
{
    @Authorisation(Authorisation.Type.user)
    @Command("create-group")
    @Description("Creates a new group")
    @Example("account")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile createGroup(@Description("Accounts to add to the new group")
                                 @Example({"account1", "account2", "account3", "account4", "account5"})
                                 @Param("accounts")
                                 @NonNull
                                 Set<String> accounts,
                             @Description("Ids of the files, that the group will be notified about")
                                 @Example({"account1", "account2"})
                                 @Param("files")
                                 @NonNull
                                 Set<FileId> files);

    @Authorisation(Authorisation.Type.user)
    @Command("create-group-with-metadata")
    @Description("Creates a new group with metadata")
    @Example("account")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile createGroupWithMetadata(@Description("Accounts to add to the new group")
                                             @Example({"account1", "account2", "account3", "account4", "account5"})
                                             @Param("accounts")
                                             @NonNull
                                             Set<String> accounts,
                                         @Description("Ids of the files, that the group will be notified about")
                                             @Example({"account1", "account2"})
                                             @Param("files")
                                             @NonNull
                                             Set<FileId> files,
                                         @Description("Metadata")
                                             @Param("metadata")
                                             @NonNull
                                             Map<String, String> metadata);

    @Authorisation(Authorisation.Type.user)
    @Command("create-new-group")
    @Description("Creates a new group by copying another group")
    @Example("account")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile createGroup(@Param("group")
                                 @NonNull
                                 Long group,
                             @Description("Accounts to add to the new group")
                                 @Example({"account1", "account2", "account3", "account4", "account5"})
                                 @Param("accounts")
                                 @NonNull
                                 Set<String> accounts,
                             @Description("Ids of the files, that the group will be notified about")
                                 @Example({"account1", "account2"})
                                 @Param("files")
                                 @NonNull
                                 Set<FileId> files);

    /**
     * Its Java name is createNewGroupWithMetadata, matching the create-new-group-with-metadata
     * command, so it does not overload createGroupWithMetadata even though the two share the
     * accounts, files and metadata arguments. The leading Long names the group to copy, and
     * metadata follows the same String-to-String form as the other "-with-metadata" commands.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("create-new-group-with-metadata")
    @Description("Creates a new group with metadata by copying another group")
    @Example("account")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile createNewGroupWithMetadata(@Param("group")
                                                @NonNull
                                                Long group,
                                            @Description("Accounts to add to the new group")
                                                @Example({"account1", "account2", "account3", "account4", "account5"})
                                                @Param("accounts")
                                                @NonNull
                                                Set<String> accounts,
                                            @Description("Ids of the files, that the group will be notified about")
                                                @Example({"account1", "account2"})
                                                @Param("files")
                                                @NonNull
                                                Set<FileId> files,
                                            @Description("Metadata")
                                                @Param("metadata")
                                                @NonNull
                                                Map<String, String> metadata);

    /**
     * Reads one group by id and returns it as the same GroupProfile type the mutating commands
     * return, so a caller can use one rendering path for both. The id is a primitive long, so null
     * cannot reach this command; an id such as 2 is passed straight through as the "group"
     * parameter.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-get")
    @Description("Retrieves a group")
    @Example("account")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile getGroup(@Description("Id of the group")
                          @Example("2")
                          @Param("group")
                          long group);

    /**
     * The hide flag works in both directions: true hides the group and false shows it again, so
     * one command serves both toggles. The returned profile reflects the new state. Groups hidden
     * this way are the ones listHiddenGroups is described as returning, while listGroups is
     * declared separately for the group list.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("hide-group")
    @Description("Hide group")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile hideGroup(@Description("Id of the group")
                               @Example("2")
                               @Param("group")
                               long group,
                           @Description("Hide/unhide group")
                               @Example("true")
                               @Param("hide")
                               boolean hide);

    /**
     * Like hideGroup, a single boolean both sets and clears the state: mute(2, true) mutes group 2
     * and mute(2, false) unmutes it. acceptAndMuteUnknownGroup covers the case where a group has
     * to be accepted and muted together, without a separate call to this method.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mute-group")
    @Description("Mute/unmute group")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile muteGroup(@Description("Id of the group")
                               @Example("2")
                               @Param("group")
                               long group,
                           @Description("Mute/unmute group")
                               @Example("true")
                               @Param("mute")
                               boolean mute);

    /**
     * The clear flag toggles the content state of the group in either direction and the updated
     * profile is returned. It is a separate command from markSeen and from the clear-seen flag on
     * the add and remove commands, which deal with what the current user has seen rather than with
     * the group's content.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("clear-group-content")
    @Description("Clear/unclear group content")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile clearGroupContent(@Description("Id of the group")
                                       @Example("2")
                                       @Param("group")
                                       long group,
                                   @Description("Clear/unclear group content")
                                       @Example("true")
                                       @Param("clear")
                                       boolean clear);

    /**
     * Replaces the group's display name and returns the updated profile. Unlike the picture
     * arguments, name carries no nullness annotation, so the declaration leaves null or empty
     * names to the implementation's own handling.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("save-group-name")
    @Description("Saves the name of the group")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile saveGroupName(@Description("Id of the group")
                                   @Example("2")
                                   @Param("group")
                                   long group,
                               @Description("Group name")
                                   @Example("test")
                                   @Param("name")
                                   String name);

    @Authorisation(Authorisation.Type.user)
    @Command("save-group-picture")
    @Description("Save profile picture for custom identity")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile saveGroupPicture(@Description("Id of the group")
                                      @Example("2")
                                      @Param("group")
                                      long group,
                                  @Description("Base64-encoded picture")
                                      @Example("R0lGODlhAQABAIAAAAUEBAAAACwAAAAAAQABAAACAkQBADs=")
                                      @Param("picture")
                                      @NonNull
                                      String picture,
                                  @Description("Content type of image; must start with 'image/'")
                                      @Example("image")
                                      @Param("contentType")
                                      @NonNull
                                      String contentType);

    /**
     * Clears whatever picture saveGroupPicture stored, needing only the group id, and returns the
     * profile so the caller can redraw the group without a further getGroup call.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-group-picture")
    @Description("Remove group picture")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile removeGroupPicture(@Description("Id of the group")
                                        @Example("2")
                                        @Param("group")
                                        long group);

    @Authorisation(Authorisation.Type.user)
    @Command("load-groups-configuration")
    @Description("Load configuration")
    @Example("test")
    @Result(value = "Object containing info about group configuration")
    @Transactionless
    @NonNull
    GroupsConfiguration loadGroupsConfiguration(@Description("You can specify from which result to start, how many results to have and the sorting order")
                                                    @Example("test")
                                                    @Param("options")
                                                    @Nullable
                                                    ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("load-updated-groups")
    @Description("Returns all the groups that had activity since the date supplied")
    @Example(builder = GroupProfilePaginatedResultsBuilder.class)
    @Transactionless
    @NonNull
    PaginatedResults<GroupProfile> loadUpdatedGroups(@Description("The date of the last known update")
                                                         @Param("since")
                                                         @Nullable
                                                         Date since,
                                                     @Description("Set to true if you want to receive ALL member ids, not just some of those")
                                                         @Example
                                                         @Param("include-all-members")
                                                         @Nullable
                                                         boolean includeAllMembers,
                                                     @Description("You can specify from which result to start and  how many results to have")
                                                         @Example
                                                         @Param("options")
                                                         @Nullable
                                                         ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("delete-group")
    @Description("Deletes a group")
    @Result(value = "None")
    @Transactionless
    @Nullable
    Void deleteGroup(@Description("Id of the group to delete")
                         @Example("2")
                         @Param("group")
                         @NonNull
                         Long group);

    /**
     * Takes a single account id rather than a set, because a personal group pairs the current user
     * with exactly one other user. The name promises find-or-create, so repeating the call with
     * the same account is meant to return the existing personal group instead of making a second
     * one. files lists the file ids the group is notified about.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("find-or-create-personal-group")
    @Description("Finds or creates a new personal group for the current user and another user")
    @Example("account,true,2")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile findOrCreatePersonalGroup(@Description("Account id of the other member to add to the personal group")
                                               @Example("account1")
                                               @Param("account")
                                               @NonNull
                                               String account,
                                           @Description("Ids of the files, that the group will be notified about")
                                               @Example({"account1", "account2"})
                                               @Param("files")
                                               @NonNull
                                               Set<FileId> files);

    /**
     * Same find-or-create behaviour as findOrCreatePersonalGroup with an extra metadata map. Both
     * variants use the same "account" and "files" parameter names, so a caller can switch between
     * them by adding only the "metadata" argument.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("find-or-create-personal-group-with-metadata")
    @Description("Finds or creates a new personal group with metadatafor the current user and another user")
    @Example("account,true,2")
    @Result(value = "Object containing info about the group")
    @Transactionless
    @NonNull
    GroupProfile findOrCreatePersonalGroupWithMetadata(@Description("Account id of the other member to add to the personal group")
                                                           @Example("account1")
                                                           @Param("account")
                                                           @NonNull
                                                           String account,
                                                       @Description("Ids of the files, that the group will be notified about")
                                                           @Example({"account1", "account2"})
                                                           @Param("files")
                                                           @NonNull
                                                           Set<FileId> files,
                                                       @Description("Metadata")
                                                           @Param("metadata")
                                                           @NonNull
                                                           Map<String, String> metadata);

    /**
     * Adds file ids to an existing group. The Java name drops the "-clear" suffix that the command
     * name group-add-files-clear carries; that suffix goes with the clear-seen flag. With
     * clearSeen true, the user performing the call also has everything in this group set as seen,
     * so the usual pattern of this call followed by markSeen can be a single call.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-add-files-clear")
    @Description("Add files to group")
    @Example("account")
    @Result(value = "Object containing information about the group")
    @Transactionless
    @NonNull
    GroupProfile groupAddFiles(@Description("Group ID")
                                   @Example("2")
                                   @Param("group")
                                   @NonNull
                                   Long group,
                               @Description("Ids of files to add")
                                   @Example({"account1", "account2"})
                                   @Param("files")
                                   @NonNull
                                   Set<FileId> files,
                               @Description("Whether or not to set everything as seen in this group for the user performing this action")
                                   @Param("clear-seen")
                                   boolean clearSeen);

    @Authorisation(Authorisation.Type.user)
    @Command("group-add-files-clear-with-metadata")
    @Description("Add files to group with metadata")
    @Example("account")
    @Result(value = "Object containing information about the group")
    @Transactionless
    @NonNull
    GroupProfile groupAddFilesWithMetadata(@Description("Group ID")
                                               @Example("2")
                                               @Param("group")
                                               @NonNull
                                               Long group,
                                           @Description("Ids of files to add")
                                               @Example({"account1", "account2"})
                                               @Param("files")
                                               @NonNull
                                               Set<FileId> files,
                                           @Description("Metadata")
                                               @Param("metadata")
                                               @NonNull
                                               Map<String, String> metadata,
                                           @Description("Whether or not to set everything as seen in this group for the user performing this action")
                                               @Param("clear-seen")
                                               boolean clearSeen);

    /**
     * Adds member accounts to an existing group and returns the profile including them. accounts
     * is a Set of String ids, so an account listed twice is added once in the request. clearSeen
     * works as on groupAddFiles, marking the group seen for the acting user when true.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-add-accounts-clear")
    @Description("Add members to group")
    @Example("account")
    @Result(value = "Object containing information about the group, with the new members")
    @Transactionless
    @NonNull
    GroupProfile groupAddAccounts(@Description("Group ID")
                                      @Example("2")
                                      @Param("group")
                                      @NonNull
                                      Long group,
                                  @Description("IDs of accounts to add")
                                      @Example({"account1", "account2"})
                                      @Param("accounts")
                                      @NonNull
                                      Set<String> accounts,
                                  @Description("Whether or not to set everything as seen in this group for the user performing this action")
                                      @Param("clear-seen")
                                      boolean clearSeen);

    /**
     * Metadata variant of groupAddAccounts, keeping the group, accounts, metadata, clearSeen order
     * shared by every add and remove "-with-metadata" command in this interface.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-add-accounts-clear-with-metadata")
    @Description("Add members to group with metadata")
    @Example("account")
    @Result(value = "Object containing information about the group, with the new members")
    @Transactionless
    @NonNull
    GroupProfile groupAddAccountsWithMetadata(@Description("Group ID")
                                                  @Example("2")
                                                  @Param("group")
                                                  @NonNull
                                                  Long group,
                                              @Description("IDs of accounts to add")
                                                  @Example({"account1", "account2"})
                                                  @Param("accounts")
                                                  @NonNull
                                                  Set<String> accounts,
                                              @Description("Metadata")
                                                  @Param("metadata")
                                                  @NonNull
                                                  Map<String, String> metadata,
                                              @Description("Whether or not to set everything as seen in this group for the user performing this action")
                                                  @Param("clear-seen")
                                                  boolean clearSeen);

    @Authorisation(Authorisation.Type.user)
    @Command("group-add-message")
    @Description("Add message to group")
    @Example("account")
    @Result(value = "Object containing information about the group, with the members")
    @Transactionless
    @NonNull
    GroupProfile groupMessage(@Description("Group ID")
                                  @Example("2")
                                  @Param("group")
                                  @NonNull
                                  Long group,
                              @Description("The message")
                                  @Example("Hello, world!")
                                  @Param("message")
                                  @NonNull
                                  String message,
                              @Description("Whether or not to set everything as seen in this group for the user performing this action")
                                  @Param("clear-seen")
                                  boolean clearSeen);

    @Authorisation(Authorisation.Type.user)
    @Command("group-add-message-with-metadata")
    @Description("Add message to group")
    @Example("account")
    @Result(value = "Object containing information about the group, with the members")
    @Transactionless
    @NonNull
    GroupProfile groupMessageWithMetadata(@Description("Group ID")
                                              @Example("2")
                                              @Param("group")
                                              @NonNull
                                              Long group,
                                          @Description("The message")
                                              @Example("Hello, world!")
                                              @Param("message")
                                              @NonNull
                                              String message,
                                          @Description("Metadata")
                                              @Param("metadata")
                                              @NonNull
                                              Map<String, String> metadata,
                                          @Description("Whether or not to set everything as seen in this group for the user performing this action")
                                              @Param("clear-seen")
                                              boolean clearSeen);

    /**
     * Marks the group seen for the current user only up to the moment of the call; events that
     * arrive afterwards still count as unseen. It is the standalone form of what the clear-seen
     * flag requests on the add, remove and message commands. Returns Void, so only null comes
     * back.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mark-seen")
    @Description("For the current user, marks all events in a specified group, which have occurred up to this point, as seen")
    @Result(value = "None")
    @Transactionless
    @Nullable
    Void markSeen(@Description("Group for which to mark events as seen")
                      @Example("2")
                      @Param("group")
                      @NonNull
                      Long group);

    @Authorisation(Authorisation.Type.user)
    @Command("list-group-events")
    @Description("Returns group events, filtered by min and max date")
    @Example(builder = Partners.Util.GroupEventInfoResults.class, value = "nextCursor")
    @Result(value = "List of the group events of the current user filtered by min and max date")
    @Transactionless
    @NonNull
    GroupEventsList listEvents(@Description("Group ID")
                                   @Example("2")
                                   @Param("group")
                                   @NonNull
                                   Long group,
                               @Description("Date range")
                                   @Example("January 12, 2010")
                                   @Param("filter")
                                   @Nullable
                                   ListEventsFilter filter,
                               @Description("You can specify from which result to start, how many results to have and the sorting order")
                                   @Example("test")
                                   @Param("options")
                                   @Nullable
                                   ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("search-groups")
    @Description("Retrieves filtered group and group file search result")
    @Example(builder = Partners.Util.GroupSearchResults.class, value = "test")
    @Result(value = "Object containing the items, as requested and the cursor to the next set of results")
    @Transactionless
    @NonNull
    PaginatedResults<GroupSearchResult> searchGroups(
            @Description("This is used to filter files and members. The group and group file search result is included if any of the file names in the group " +
                    "or any of the group members contains this filter")
            @Example("ab")
            @Param("filter")
            @NonNull
            String filter,
            @Description("You can specify from which result to start, how many results to have and the sorting order")
            @Example("test")
            @Param("options")
            @Nullable
            ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("search-groups-events")
    @Description("Retrieves events for a group.")
    @Example(builder = Partners.Util.GroupFileOrMemberResults.class, value = "test")
    @Result(value = "Object containing the items, as requested and the cursor to the next set of results")
    @Transactionless
    @NonNull
    PaginatedResults<GroupFileOrMember> searchGroupEvents(@Description("Group ID")
                                                              @Example("2")
                                                              @Param("group")
                                                              @NonNull
                                                              Long group,
                                                          @Description("Events are associated with files. This method will return only those events associated with " +
                                                                  "files for which the name contains filter. " +
                                                                  "Filter is not case-sensitive")
                                                              @Example("ab")
                                                              @Param("filter")
                                                              @Nullable
                                                              String filter,
                                                          @Description("You can specify from which result to start, how many results to have and the sorting order")
                                                              @Example("test")
                                                              @Param("options")
                                                              @Nullable
                                                              ListOptions options);

    @Authorisation(Authorisation.Type.user)
    @Command("group-remove-files-clear")
    @Description("Remove files from group")
    @Example({"account1", "account2", "account3", "account4", "account5"})
    @Result(value = "Object containing information about the group, with the new set of files")
    @Transactionless
    @NonNull
    GroupProfile groupRemoveFiles(@Description("Group ID")
                                      @Example("2")
                                      @Param("group")
                                      @NonNull
                                      Long group,
                                  @Description("IDs of the files that should be removed")
                                      @Example({"account1", "account2"})
                                      @Param("files")
                                      @NonNull
                                      Set<FileId> files,
                                  @Param("clear-seen")
                                      boolean clearSeen);

    /**
     * Metadata variant of groupRemoveFiles, following the group, files, metadata, clearSeen order
     * of the add variants.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-remove-files-clear-with-metadata")
    @Description("Remove files from group with metadata")
    @Example({"account1", "account2", "account3", "account4", "account5"})
    @Result(value = "Object containing information about the group, with the new set of files")
    @Transactionless
    @NonNull
    GroupProfile groupRemoveFilesWithMetadata(@Description("Group ID")
                                                  @Example("2")
                                                  @Param("group")
                                                  @NonNull
                                                  Long group,
                                              @Description("IDs of the files that should be removed")
                                                  @Example({"account1", "account2"})
                                                  @Param("files")
                                                  @NonNull
                                                  Set<FileId> files,
                                              @Description("Metadata")
                                                  @Param("metadata")
                                                  @NonNull
                                                  Map<String, String> metadata,
                                              @Param("clear-seen")
                                                  boolean clearSeen);


    /**
     * Removes the given accounts from a group and returns the profile with the remaining members.
     * leaveGroup is declared separately for the case where the current user removes themself.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-remove-accounts-clear")
    @Description("Remove accounts from a group")
    @Example("account")
    @Result(value = "Object containing information about the group, with the new set of accounts")
    @Transactionless
    @NonNull
    GroupProfile groupRemoveAccounts(@Description("Group ID")
                                         @Example("2")
                                         @Param("group")
                                         @NonNull
                                         Long group,
                                     @Description("IDs of accounts to be removed")
                                         @Example({"account1", "account2"})
                                         @Param("accounts")
                                         @NonNull
                                         Set<String> accounts,
                                     @Param("clear-seen")
                                         boolean clearSeen);

    @Authorisation(Authorisation.Type.user)
    @Command("group-remove-accounts-clear-with-metadata")
    @Description("Remove accounts from a group with metadata")
    @Example("account")
    @Result(value = "Object containing information about the group, with the new set of accounts")
    @Transactionless
    @NonNull
    GroupProfile groupRemoveAccountsWithMetadata(@Description("Group ID")
                                                     @Example("2")
                                                     @Param("group")
                                                     @NonNull
                                                     Long group,
                                                 @Description("IDs of accounts to be removed")
                                                     @Example({"account1", "account2"})
                                                     @Param("accounts")
                                                     @NonNull
                                                     Set<String> accounts,
                                                 @Description("Metadata")
                                                     @Param("metadata")
                                                     @NonNull
                                                     Map<String, String> metadata,
                                                 @Param("clear-seen")
                                                     boolean clearSeen);

    /**
     * Takes no account argument: the user removed is whoever makes the call, so it suits a user
     * who is not removing others. The returned profile is the group as it stands without that
     * user.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("leave-group")
    @Description("Remove the current user from the group")
    @Example("account")
    @Result(value = "Returns the group without this user")
    @Transactionless
    @NonNull
    GroupProfile leaveGroup(@Description("Group ID")
                                @Example("2")
                                @Param("group")
                                @NonNull
                                Long group);

    @Authorisation(Authorisation.Type.user)
    @Command("leave-group-with-metadata")
    @Description("Remove the current user from the group with metadata")
    @Example("account")
    @Result(value = "Returns the group without this user")
    @Transactionless
    @NonNull
    GroupProfile leaveGroupWithMetadata(@Description("Group ID")
                                            @Example("2")
                                            @Param("group")
                                            @NonNull
                                            Long group,
                                        @Description("Metadata")
                                            @Param("metadata")
                                            @NonNull
                                            Map<String, String> metadata);

    /**
     * Removes events by their numeric Long ids, unlike checkEventsExist and checkAndGetEvents,
     * which work on String message ids. Several events can go in one call, and the updated profile
     * is returned.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-remove-events")
    @Description("Remove event from group")
    @Example("account")
    @Result(value = "Group profile")
    @Transactionless
    @NonNull
    GroupProfile groupRemoveEvents(@Description("Group ID")
                                       @Example("2")
                                       @Param("group")
                                       @NonNull
                                       Long group,
                                   @Description("Ids of events to be removed")
                                       @Example({"1", "2"})
                                       @Param("ids")
                                       @NonNull
                                       Set<Long> ids);

    /**
     * Takes the same group and event id arguments as groupRemoveEvents but is a separate command,
     * group-mark-events-removed; per its description the events are marked as removed rather than
     * removed, and the group profile is returned.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-mark-events-removed")
    @Description("Mark events as removed from group")
    @Example("account")
    @Result(value = "Group profile")
    @Transactionless
    @NonNull
    GroupProfile groupMarkEventsRemoved(@Description("Group ID")
                                            @Example("2")
                                            @Param("group")
                                            @NonNull
                                            Long group,
                                        @Description("Ids of events to be removed")
                                            @Example({"1", "2"})
                                            @Param("ids")
                                            @NonNull
                                            Set<Long> ids);

    @Authorisation(Authorisation.Type.user)
    @Command("group-cancel-upload")
    @Description("Cancel upload and remove event from group")
    @Example("account")
    @NonNull
    Void groupCancelUpload(@Description("Group ID")
                               @Example("2")
                               @Param("group")
                               @NonNull
                               Long group,
                           @Description("Event id")
                               @Example("123")
                               @Param("event")
                               @NonNull
                               Long id);

    /**
     * Both ids are primitive longs, so neither can be null. The event is looked up within the
     * given group, so the same event id is always passed together with its group id.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("group-event-info")
    @Description("Retrieves object containing information about a group event")
    @Example("test")
    @Result(value = "Object containing information about a group event")
    @Transactionless
    @NonNull
    GroupEventInfo getGroupEventInfo(@Description("group id")
                                         @Example("2")
                                         @Param("group")
                                         long group,
                                     @Description("event id")
                                         @Example("1")
                                         @Param("event")
                                         long event);

    @Authorisation(Authorisation.Type.user)
    @Command("list-groups")
    @Description("Lists all groups that the current user is member of")
    @Example(builder = Partners.Util.GroupEventInfoResults.class, value = "nextCursor")
    @Result(value = "List of the groups of the current user as specified by the options parameter")
    @Transactionless
    @NonNull
    PaginatedResults<GroupProfile> listGroups(@Description("You can specify from which result to start, how many results to have and the sorting order")
                                                  @Example("test")
                                                  @Param("options")
                                                  @Nullable
                                                  ListOptions options);

    /**
     * Companion to hideGroup: groups hidden with hide set to true are the ones described as
     * appearing here. It uses the same nullable options and paging shape as listGroups.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-hidden-groups")
    @Description("Lists all hidden groups that the current user is member of")
    @Example(builder = Partners.Util.GroupEventInfoResults.class, value = "nextCursor")
    @Result(value = "List of the hidden groups of the current user as specified by the options parameter")
    @Transactionless
    @NonNull
    PaginatedResults<GroupProfile> listHiddenGroups(@Description("You can specify from which result to start, how many results to have and the sorting order")
                                                        @Example("test")
                                                        @Param("options")
                                                        @Nullable
                                                        ListOptions options);

    /**
     * The Java parameter is listOptions but its wire name is "options", like the other list
     * commands. Neither the argument nor the result carries a nullness annotation here. Each
     * BlockedProfile pairs the blocked user's profile with the date of the block.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-blocked")
    @Description({"Show information about the blocked users by the current user."})
    @Example(builder = Partners.Util.BlockedProfileResults.class, value = "test")
    @Result({"Object containing the items, as requested ",
            "and the cursor to the next set of results. ",
            "Each result contains the profile of the blocked user ",
            "And the date he has been blocked."})
    @Transactionless
    PaginatedResults<BlockedProfile> listBlocked(@Description("You can specify from which result to start, how many results to have and the sorting order")
                                                     @Example("test")
                                                     @Param("options")
                                                     ListOptions listOptions);

    /**
     * One command both blocks and unblocks: block true blocks userId and false lifts the block.
     * The target is a user id String, not a group. Blocked users show up in listBlocked. The
     * return type is Void, so only completion is reported.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("block-user")
    @Description({"Block/unblock a user. The blocked user will ",
            "no longer be able to communicate with current user."})
    @Result("None")
    @Transactionless
    Void block(@Description("ID of the other user which will be blocked/unblocked")
                            @Example("some user ID")
                            @Param("user-id")
                            String userId,
               @Description({"If true, the user will be blocked, ",
                       "if false, the  user will be unblocked"})
                            @Param("block")
                            boolean block);

    /**
     * Accepts a group the current user has not yet accepted and declares a GroupProfile return, so
     * the caller receives the group after acceptance.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("accept-unknown-group")
    @Description("Accept unknown group")
    @Result(value = "None")
    @Transactionless
    GroupProfile acceptUnknownGroup(@Description("Group ID")
                            @Example("2")
                            @Param("group")
                            @NonNull
                            Long group);

    /**
     * Accepts and mutes a group in one call, with the same effect as acceptUnknownGroup followed
     * by muteGroup(group, true) but without the second request.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("accept-and-mute-unknown-group")
    @Description("Accept and mute unknown group")
    @Result(value = "None")
    @Transactionless
    GroupProfile acceptAndMuteUnknownGroup(@Description("Group ID")
                                            @Example("2")
                                            @Param("group")
                                            @NonNull
                                            Long group);

    /**
     * Works on String message ids rather than numeric event ids, and answers for each requested id
     * whether a matching event is stored. For ids {"a","b","c"} where only "a" exists, the
     * described result maps a to true and both b and c to false. Neither argument carries a
     * nullness annotation.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("check-events-exist")
    @Description("Check if events with giver messageIds exist in the datastore")
    @Result(value = "Map of messageId to boolean (exists or not)")
    @NonNull
    @Transactionless
    Map<String, Boolean> checkEventsExist(@Description("Id of the group")
                                              @Example("2")
                                              @Param("group")
                                              Long group,
                                          @Description("Set of messageIds")
                                              @Example({"a","b","c"})
                                              @Param("events")
                                              Set<String> messageIds);

    /**
     * Like checkEventsExist but returns the GroupEventInfo for each message id whose event exists
     * instead of a boolean. The caller gets the existing events in the same call and only needs to
     * act on the ids with no event.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("check-and-get-events")
    @Description("Check if events with given messageIds exist and return the existing events")
    @Result(value = "Map of messageId to GroupEventInfo(if the event exists)")
    @NonNull
    @Transactionless
    Map<String, GroupEventInfo> checkAndGetEvents(@Description("Id of the group")
                                                      @Example("2")
                                                      @Param("group")
                                                      Long group,
                                                  @Description("Set of messageIds")
                                                      @Example({"a","b","c"})
                                                      @Param("events")
                                                      Set<String> messageIds);

    /** Retrieves the number of unread messages, from all the groups that the current user participates in */
    @Authorisation(Authorisation.Type.user)
    @Command("total-unread")
    @Description("Retrieves the number of unread messages, " +
            "from all the groups that the current user participates in")
    @Example("3")
    @Result(value = "Number of unread messages")
    @NonNull
    @Transactionless
    Integer totalUnreadMessages();

    /** Retrieves the number of unread groups */
    @Authorisation(Authorisation.Type.user)
    @Command("total-unread-groups")
    @Description("Retrieves the number of unread groups")
    @Example("2")
    @Result(value = "Number of unread groups")
    @NonNull
    @Transactionless
    Integer totalUnreadGroups();

    class GroupProfilePaginatedResultsBuilder implements Example.Builder
    {
        /**
         * Returns Object, as the Example.Builder method it overrides requires, so whoever calls it
         * has to cast to PaginatedResults of GroupProfile to use the page.
         */
        @Override
        public Object build()
        {
            // The first constructor argument is a fresh random UUID string, so it differs on each
            // call. The item list starts as an empty ArrayList.
            PaginatedResults<GroupProfile> results = new PaginatedResults<>(UUID.randomUUID().toString(), new ArrayList<GroupProfile>());
            // A default-constructed profile; only its last event is set below, and every other
            // field keeps the value the constructor gives it.
            GroupProfile groupProfile = new GroupProfile();
            // Attaches an empty GroupEventInfo so the sample shows the nested last event as an
            // object instead of leaving it unset.
            groupProfile.setLastEvent(new GroupEventInfo());
            // Adds the sample profile through getItems, giving a page of exactly one item.
            results.getItems().add(groupProfile);
            // Hands back the one-item page with its random first argument.
            return results;
        }
    }
}
