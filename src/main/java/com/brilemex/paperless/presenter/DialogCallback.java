/*
 * Receives TimerDialog results: password code, judge and vote access, exit confirmation.
 */
package com.brilemex.paperless.presenter;

public interface DialogCallback {
	void onResultCode(String resultCode);
	
	void onJudgeAccess(boolean canJudge);
	
	void onVoteAccess(boolean canVote);
	
	void onExitConfirmed();
}
