package model;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.grades.GradeCalculator;

/**
 * One entry of the document: a subject ("type", type 1, also the root), a mark ("mark", type 0)
 * or an entry shown as a header row ("change", type 2). All data lives in the element's attributes.
 */
public class GradeItem implements Comparable
{
	private final Element element;
	private boolean inactive = false;    // Transient: the pending copy/move item is drawn faded

	public GradeItem(Element element)
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	public int getType()
	{
		if (element.getTagName().equals("mark"))
			return 0;
		if (element.getTagName().equals("change"))
			return 2;
		return 1;
	}

	public int getMode()
	{
		return getType();
	}

	public GradeItem getParent()
	{
		Node parent = element.getParentNode();
		return parent instanceof Element ? new GradeItem((Element) parent) : null;
	}

	public boolean isRoot()
	{
		return element == element.getOwnerDocument().getDocumentElement();
	}

	public boolean hasChildren()
	{
		NodeList childNodes = element.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++)
		{
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	public ArrayList<GradeItem> getChildren()
	{
		return GradeCalculator.parseItems(element);
	}

	private GradeItem addChild(String tag, String name)
	{
		Element child = element.getOwnerDocument().createElement(tag);
		child.setAttribute("name", name);
		child.setAttribute("weight", "1");
		child.setAttribute("value", "");
		child.setAttribute("color", String.valueOf(-13142554));
		element.appendChild(child);
		return new GradeItem(child);
	}

	public GradeItem addMark(String name)
	{
		return addChild("mark", name);
	}

	public GradeItem addSubject(String name)
	{
		return addChild("type", name);
	}

	public GradeItem addChange(String name)
	{
		return addChild("change", name);
	}

	public String getName()
	{
		return element.getAttribute("name");
	}

	public String getValue()
	{
		return element.getAttribute("value");
	}

	public String getWeight()
	{
		return element.getAttribute("weight");
	}

	public String getComment()
	{
		return element.getAttribute("comment");
	}

	public String getDate()
	{
		return element.getAttribute("date");
	}

	public int getColor()
	{
		return (int) parseNumber(element.getAttribute("color"));
	}

	public void setColor(int color)
	{
		element.setAttribute("color", String.valueOf(color));
	}

	public int getCalculation()
	{
		return (int) parseNumber(element.getAttribute("calculation"));
	}

	public int getCalculationMode()
	{
		return getCalculation();
	}

	public String getCustomName()
	{
		return element.getAttribute("custom_name");
	}

	/**
	 * Null removes the custom name.
	 */
	public void setCustomName(String customName)
	{
		if (customName == null)
			element.removeAttribute("custom_name");
		else
			element.setAttribute("custom_name", customName);
	}

	public String getTitle()
	{
		return getCustomName().equals("") ? getName() : getCustomName();
	}

	/**
	 * A mark's parsed value, a subject's average; -5 when there is none.
	 */
	public Float getGrade()
	{
		if (getType() == 0)
			return GradeCalculator.parseGrade(getValue());
		if (getType() == 1)
			return getAverage();
		return -5f;
	}

	public float getAverage()
	{
		return GradeCalculator.computeAverage(this);
	}

	public void setNumber(String number)
	{
		element.setAttribute("number", number);
	}

	public void setSelected(boolean selected)
	{
		inactive = selected;
	}

	public void setHighlighted(boolean highlighted)
	{
		inactive = highlighted;
	}

	public boolean isInactive()
	{
		return inactive;
	}

	public static void sort(ArrayList items)
	{
		Collections.sort(items);
	}

	public static void sortItems(ArrayList items)
	{
		sort(items);
	}

	private static long parseNumber(String text)
	{
		try
		{
			return Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Orders by "created": milliseconds, then the running number after an "x" that marks made in
	 * the same millisecond carry. A missing value counts as oldest.
	 */
	public int compareCreated(GradeItem other)
	{
		String[] own = element.getAttribute("created").split("x");
		String[] others = other.element.getAttribute("created").split("x");
		int result = Long.compare(parseNumber(own[0]), parseNumber(others[0]));
		return result != 0 ? result : Long.compare(own.length > 1 ? parseNumber(own[1]) : 0, others.length > 1 ? parseNumber(others[1]) : 0);
	}

	/**
	 * Items with a drag order ("number") come first, in that order; the rest follow by creation.
	 */
	@Override
	public int compareTo(Object o)
	{
		GradeItem other = (GradeItem) o;
		long own = element.hasAttribute("number") ? parseNumber(element.getAttribute("number")) : Long.MAX_VALUE;
		long others = other.element.hasAttribute("number") ? parseNumber(other.element.getAttribute("number")) : Long.MAX_VALUE;
		return own != others ? Long.compare(own, others) : compareCreated(other);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof GradeItem && ((GradeItem) o).element == element;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(element);
	}
}
