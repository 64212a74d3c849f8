package com.belravo.trillian.android;

import android.graphics.Bitmap;

/**
 * Takes the own avatar picked in SettingsTrillianFragment (through ImagePickerHelper): sends it for
 * the active identity as TrillianScreen does, stores it under the account (persistOwnAvatar) and
 * shows it in the header. Null bytes clear the avatar.
 */
final class OwnAvatarListener implements ImagePickerHelper.ImageSelectionListener {
	private final SettingsTrillianFragment fragment;

	OwnAvatarListener(SettingsTrillianFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onImageSelected(final byte[] imageBytes, final Bitmap bitmap) {
		ActivityNavigator.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String identity = ConnectionManager.getInstance().getActiveIdentity().getName();
					if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 8) {
						ConnectionManager.getInstance().updateAvatar(identity, imageBytes == null ? null : StringUtils.computeHash(imageBytes), imageBytes);
						TrillianAPI.GetInstance().IdentityAvatarUpdate(identity, imageBytes);
					} else {
						TrillianAPI.GetInstance().IdentityUpdate(identity, null, imageBytes == null ? new byte[0] : imageBytes);
					}
					SettingsTrillianFragment.persistOwnAvatar(imageBytes == null ? null : StringUtils.fingerprintOf(imageBytes), imageBytes == null ? null : "image/jpeg", imageBytes);
					if (fragment.avatarView != null && bitmap != null)
						fragment.avatarView.setImageBitmap(ContactListTreeHelper.roundBitmap(bitmap, GroupNameResolver.getInstance().getAvatarBackground(), true));
				} catch (Throwable t) {
					ErrorLogger.logException(t, new StringBuilder("::OnImageSelected: exception: "), "Trillian/Media");
				}
			}
		});
	}
}
