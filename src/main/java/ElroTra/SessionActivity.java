/*
 * Two states a session can be in, stored through SessionStatus.setActivity.
 */
package ElroTra;

enum SessionActivity {
	Busy,
	Idle
}
