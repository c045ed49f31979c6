/*
 * Computes, formats and reports grades held in a tree of GradeItem objects, and edits the XML
 * elements those items come from. Values are parsed with parseGrade, whose -5 and -1 markers flow
 * through computeAverage to formatGrade and come out as a blank or a question mark.
 * loadDecimalSettings must run before any formatting, because formatGrade reads the rounding step
 * it stores.
 */
package app.grades;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import model.GradeItem;

public abstract class GradeCalculator
{
	/**
	 * Rounding setting from preferences; null until loadDecimalSettings runs.
	 */
	private static String decimalPlaces;
	private static DecimalFormat formatter = new DecimalFormat("0.00");

	/**
	 * Weighted mean of the children, where a child counts only with a positive weight and a
	 * non-negative value, and categories (type 1) are averaged recursively. Example: grades 4 and
	 * 5 with weights 2 and 1 give (8 + 5) / 3 = 4.333. Returns -5 when no child counts.
	 */
	public static float computeAverage(GradeItem gradeType)
	{
		float sum = 0;
		float sumOfWeights = 0;
		boolean hasAnyGrades = false;

		for (GradeItem c : gradeType.getChildren())
		{
			float weight = parseGrade(c.getWeight());

			if (weight <= 0)
				continue;

			float gradeInCategory;

			if (c.getType() == 1)
			{
				gradeInCategory = computeAverage(c);

				// Negative results, such as -5 for an empty category, are skipped; the negated
				// test also skips NaN.
				if (!(gradeInCategory >= 0))
					continue;
			}
			else
			{
				if (c.getValue().equals(""))
					continue;

				gradeInCategory = parseGrade(c.getValue());

				if (!(gradeInCategory >= 0))
					continue;
			}

			sum += gradeInCategory * weight;
			sumOfWeights += weight;
			hasAnyGrades = true;
		}

		if (!hasAnyGrades)
			return -5;

		// Mode 1 returns the weighted sum instead of the mean, 13 in the example above.
		if (gradeType.getCalculationMode() == 1)
			return sum;

		if (sumOfWeights == 0)
			return 0;

		return sum / sumOfWeights;
	}

	/**
	 * Blanks the value attribute of every non-type element and descends into nested type elements,
	 * so the structure stays but all grades become empty.
	 */
	public static void clearValues(Element element)
	{
		NodeList childNodes = element.getChildNodes();

		for (int i = 0, n = childNodes.getLength(); i < n; i++)
		{
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element child = (Element) childNodes.item(i);

				if (child.getTagName().equals("type"))
					clearValues(child);
				else
					child.setAttribute("value", "");
			}
		}
	}

	public static String formatGrade(float grade)
	{
		if (grade == -5f)
			return " ";
		
		if (grade == -1)
			return "?";
		
		// Rounds to the nearest half or quarter: with 0.5, 4.3 gives round(8.6) / 2 = 4.5, printed
		// as 4.5.
		if (decimalPlaces.equals("0.5"))
			grade = Math.round(2 * grade) / 2f;
		else if (decimalPlaces.equals("0.25"))
			grade = Math.round(4 * grade) / 4f;

		// Locales with a comma decimal separator are normalised to a dot.
		return formatter.format(grade).replace(",", ".");
	}

	public static String formatGradeString(String grade)
	{
		return formatGrade(parseGrade(grade));
	}

	/**
	 * Lists each item on its own line as its name and formatted grade, indented by dots; every
	 * category level adds three dots before its children.
	 */
	public static String buildReport(GradeItem gradeType, int levelOfSubObjects)
	{
		String report = "";

		for (GradeItem c : gradeType.getChildren())
		{
			if (c.getType() == 1)
			{
				report += TextUtils2.repeat(levelOfSubObjects, ".");
				report += c.getName();
				report += " (" + formatGrade(computeAverage(c)) + ")";
				report += "\n";
				report += buildReport(c, levelOfSubObjects + 3);
			}
			else
			{
				report += TextUtils2.repeat(levelOfSubObjects, ".");
				report += c.getName();
				report += " (" + formatGradeString(c.getValue()) + ")";
				report += "\n";
			}
		}

		return report;
	}

	/**
	 * Wraps each element child in a GradeItem and returns the list sorted by GradeItem.sort.
	 */
	public static ArrayList parseItems(Element element)
	{
		ArrayList<GradeItem> items = new ArrayList<>();

		NodeList childNodes = element.getChildNodes();

		for (int i = 0, n = childNodes.getLength(); i < n; i++)
		{
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element child = (Element) childNodes.item(i);
				items.add(new GradeItem(child));
			}
		}

		GradeItem.sort(items);
		return items;
	}

	public static void loadDecimalSettings(Context context)
	{
		// The stored value doubles as the DecimalFormat pattern, except for the half and quarter
		// steps, which need one and two decimals.
		decimalPlaces = PreferenceManager.getDefaultSharedPreferences(context).getString("decimal_places", "0.00");
		switch (decimalPlaces)
		{
			case "0.5":
				formatter = new DecimalFormat("0.0");
				break;
			case "0.25":
				formatter = new DecimalFormat("0.00");
				break;
			default:
				formatter = new DecimalFormat(decimalPlaces);
				break;
		}
	}

	/**
	 * Removes every non-type element, keeping only the nested type elements.
	 */
	public static void removeValueElements(Element element)
	{
		NodeList childNodes = element.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++)
		{
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element child = (Element) childNodes.item(i);

				if (child.getTagName().equals("type"))
					removeValueElements(child);
				else
				{
					Node parent = child.getParentNode();

					parent.removeChild(child);
					// The live list shrinks, so the next child now sits at index i
					i--;
				}
			}
		}
	}

	// -5 marks an empty grade, -1 one that cannot be parsed
	public static float parseGrade(String gradeString)
	{
		if (gradeString.equals(""))
			return -5;

		try
		{
			return Float.parseFloat(gradeString);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
