package ElroTra;

/**
 * Base class describing general information about a stored procedure
 * or stored function parameter.
 */
abstract class ParameterDescriptor extends DescriptorBase{
	/**
	 * Name, title and alias default to the empty string, so matches() can call equals on them.
	 * Both occurrence limits default to 1, so a new parameter is required.
	 */
	private String name="";
	private String title="";
	private String alias="";
	private int minOccurs=1;
	private int maxOccurs=1;
/**
 * Create new parameter description object.
 */
public ParameterDescriptor() {
	super();
}
/**
 * Get kind of this parameter.
 */
public abstract int getKind();
/**
 * Get maximum number of occurences of this item.
 * @return maximum number of occurences
 */
public int getMaxOccurs () {
	return maxOccurs;
}
/**
 * Get the minimum number of occurences of this item.
 * @return minimum number of occurences
 */
public int getMinOccurs () {
	return minOccurs;
}
/**
 * Set the minimum number of occurences of this item.
 * @param minOccurs minimum number of occurences
 */
public void setMinOccurs (int minOccurs) {
	this.minOccurs=minOccurs;
}
/**
 * Get name of this parameter (internal name).
 */
public String getName() {
	return name;
}


/**
 * Get the width of this parameter's value.
 */
public abstract int getWidth();

/**
 * Get title of this parameter (display name).
 */
public String getTitle() {
	return title;
}
/**
 * Set name of this parameter.
 */
public void setName(String name) {
	this.name=name;
}
/**
 * Get alias / synonym of this parameter.
 * @return alias or the empty string
 */
public String getAlias () {
	return alias;
}
/**
 * Set alias / synonym of this parameter.
 * @param alias the alias to set
 */
public void setAlias (String alias) {
	this.alias=alias;
}
/**
 * Check whether this parameter is optional.
 * @return true if the minimum number of occurences is zero or less
 */
public boolean isOptional () {
	return (getMinOccurs()<=0);
}
/**
 * Compare two parameter descriptions for equality.
 * @param dsc parameter description to compare this one against
 * @return true if the specified parameter dsc has the same value for 
 *         each attribute in this parameter as the named attribute has in
 *         this parameter
 */
public boolean matches (ParameterDescriptor dsc) {
	// Kind and width are not part of the comparison.
	return (
			name.equals(dsc.name)
			&& title.equals(dsc.title)
			&& minOccurs==dsc.minOccurs
			&& maxOccurs==dsc.maxOccurs
			&& alias.equals(dsc.alias)
			);
}
/**
 * Check whether this parameter is fixed.
 * @return true if this parameter is fixed
 */
public boolean isFixed() {
	// A parameter is fixed exactly when its kind is 2.
	return (getKind()==2);
}
}
