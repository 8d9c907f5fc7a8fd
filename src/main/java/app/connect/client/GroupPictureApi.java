/*
 * Saves or removes a group picture by building the call on the Groups service of the user's
 * client. The call is wrapped as a Task2 through ApiRequestBase, so the server call starts only
 * when the task is started.
 */
package app.connect.client;

import com.fenlerel.connect.client.connect.ConnectUser;
import com.fenlerel.connect.common.api.Groups;
import com.fenlerel.connect.common.beans.GroupProfile;

import groups.PictureApi;

import login.Task2;

public class GroupPictureApi extends ApiRequestBase implements PictureApi {
	public GroupPictureApi(ConnectUser provider) {
		super(provider);
	}

	@Override
	public Task2<GroupProfile> saveGroupPicture(final Long groupId, String mimeType, final String fileId) {
		return request(getGroups().saveGroupPicture(groupId, mimeType, fileId));
	}

	@Override
	public Task2<GroupProfile> removeGroupPicture(final Long groupId) {
		return request(getGroups().removeGroupPicture(groupId));
	}


	public Groups getGroups() {
		return getClient().getService(Groups.class);
	}
}
