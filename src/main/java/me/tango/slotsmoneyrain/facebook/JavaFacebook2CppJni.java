/*
 * Native callbacks through which Java Facebook code reports native code invite, page-like and
 * login outcomes, login progress, and the user's first name, last name, user name and ID as
 * strings.
 */
package me.tango.slotsmoneyrain.facebook;

public class JavaFacebook2CppJni {
	public static native void fbInviteFriendCompleted();
	public static native void fbCheckPageLikesCompleted();
	public static native void fbInviteFriendFailed();
	public static native void fbCheckPageLikesFailed();
	public static native void fbLoginCompleted(String param);
	public static native void fbLoginLoading();
	public static native void updateFirstName (String firstName);
	public static native void updateUserName (String userName);
	public static native void updateUserID (String userId);
	public static native void updateLastName (String lastName);
}
