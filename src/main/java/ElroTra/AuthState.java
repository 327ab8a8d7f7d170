/*
 * The stages of a login: scramble sent, a plugin switch requested, or authenticated.
 */
package ElroTra;

enum AuthState {
	SentScramble,
	AuthSwitch,
	Authenticated
}
