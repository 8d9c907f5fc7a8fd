/*
 * Both calls return a Task2 that resolves to the group's updated profile; a new picture is given
 * by a stored file id and its MIME type.
 */
package groups;

import com.fenlerel.connect.common.beans.GroupProfile;

import login.Task2;

/**
 * The picture of a group: set or removed, answering the updated group.
 */
public interface PictureApi {
	Task2<GroupProfile> saveGroupPicture(Long groupId, String mimeType, String fileId);

	Task2<GroupProfile> removeGroupPicture(Long groupId);
}
