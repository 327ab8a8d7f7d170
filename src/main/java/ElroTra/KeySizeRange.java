package ElroTra;

/** Legal key sizes in bits: from min to max in steps of skip. */
class KeySizeRange {
	public int min;
	public int max;
	public int skip;

	public KeySizeRange(int min, int max, int skip) {
		this.min = min;
		this.max = max;
		this.skip = skip;
	}
}
