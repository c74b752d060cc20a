/*
 * Carries the result of a remote info lookup back to the owner, passing it on together with the
 * item it was requested for; some failures set the owner's status message.
 */
package com.mivorio.dev842139.app993124;

final class Audio550845_StreamInfoCallback implements RemoteInfoTask.AudioCallback
{
	final Audio550845 owner;
	final AudioItem item;

	Audio550845_StreamInfoCallback(Audio550845 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info)
	{
		// Info is passed on unchanged to the owner.
		owner.handleShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String message, int failureCode)
	{
		// Only these two failure codes record the message; all other errors are ignored.
		if (failureCode == RemoteInfoTask.SERVER_ERROR || failureCode == RemoteInfoTask.NO_STATUS)
		{
			// The latest qualifying message overwrites any earlier status text.
			owner.statusMessage = message;
		}
	}
}
