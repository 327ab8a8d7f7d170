/*
 * Callback that receives a notice as a name and a value.
 */
package ElroTra;

interface NoticeListener {
	void onNotice(String name, String value);
}
