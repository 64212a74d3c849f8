/*
 * Turns an account-settings XML description into Android views, and turns those views back into
 * submit XML. parseXml loads the shared ParseHandler with the account, the root layout and the
 * medium's ordered field list, then lets XmlParser drive its callbacks. Those callbacks inflate
 * text, checkbox, radio and header views, tag each with an XmlField wrapper, and place it by its
 * position in that list, nesting clusters through a container stack. toXml walks a view tree,
 * reads those tags and writes one field element per tagged view, grouped by page label. Radio
 * check states are queued under this class's TaskQueue key and flushed after a parse that has
 * stopped running.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.Hashtable;
import java.util.Vector;

public class InterfaceXmlProcessor {

	// The singleton instance
	private static InterfaceXmlProcessor instance;
	/**
	 * Id that groups this class's deferred radio-check tasks, so clear2 and flush act only on
	 * them.
	 */
	private static int queueKey = TaskQueue.getInstance().generateId();

	// Collaborating classes
	private XmlParser parser;
	/**
	 * One handler is reused for every parseXml call; each call overwrites its fields and
	 * onEndDocument clears them.
	 */
	private ParseHandler handler;

	// Implementation data
	private Hashtable fieldsByPage;
	/**
	 * Fixed display labels, keyed by field var, that override the XML label attribute; they also
	 * supply the text of "myHeader" header rows.
	 */
	private Hashtable labelsByName;
	/**
	 * Vars whose text field hides its separate label view, relying on the hint from hiddenLabels
	 * instead.
	 */
	private Vector hiddenNames;
	/**
	 * Hint text for text fields, keyed by var; a var that is absent gets a null hint.
	 */
	private Hashtable hiddenLabels;
	/**
	 * Records the index passed to the last parseXml call after which the parser was no longer
	 * running.
	 */
	private int insertIndex = -1;

	static {
		// The constructor reads ThemeResources2 strings, so those resources must be usable when
		// this class is first loaded.
		instance = new InterfaceXmlProcessor();
	}

	private InterfaceXmlProcessor() {
		handler = new ParseHandler();
		parser = new XmlParser();

		// Maps a medium to its ordered var list. A field whose var is not in the list is dropped,
		// and views are sorted by list position. A medium that is not in the table gets a null
		// list, which means no filtering and document order.
		fieldsByPage = new Hashtable(10);
		Vector fieldList;

		fieldList = new Vector(5);
		fieldsByPage.put("ASTRA", fieldList);
		fieldList.addElement("myHeaderAdvanced");
		fieldList.addElement("prefsMiscOverrideDisplayName");
		fieldList.addElement("prefsMiscOverrideDisplayNameName");
		fieldList.addElement("prefsPrivacyMessageAccept");
		fieldList.addElement("prefsAstraSSO");

		fieldList = new Vector(5);
		fieldsByPage.put("JABBER", fieldList);
		fieldList.addElement("prefsConnectionSettingsServerHost");
		fieldList.addElement("prefsConnectionSettingsServerPort");
		fieldList.addElement("prefsXMPPLegacySSL");
		fieldList.addElement("prefsXMPPSSLv3");
		fieldList.addElement("prefsXMPPResource");
		fieldList.addElement("prefsXMPPResourceName");
		fieldList.addElement("prefsXMPPPriority");
		fieldList.addElement("prefsXMPPPriorityValue");
		fieldList.addElement("myHeaderAdvanced");
		fieldList.addElement("prefsMiscOverrideDisplayName");
		fieldList.addElement("prefsMiscOverrideDisplayNameName");
		fieldList.addElement("prefsPrivacyMessageAccept");

		// Same list as JABBER.
		fieldList = new Vector(5);
		fieldsByPage.put("OLARK", fieldList);
		fieldList.addElement("prefsConnectionSettingsServerHost");
		fieldList.addElement("prefsConnectionSettingsServerPort");
		fieldList.addElement("prefsXMPPLegacySSL");
		fieldList.addElement("prefsXMPPSSLv3");
		fieldList.addElement("prefsXMPPResource");
		fieldList.addElement("prefsXMPPResourceName");
		fieldList.addElement("prefsXMPPPriority");
		fieldList.addElement("prefsXMPPPriorityValue");
		fieldList.addElement("myHeaderAdvanced");
		fieldList.addElement("prefsMiscOverrideDisplayName");
		fieldList.addElement("prefsMiscOverrideDisplayNameName");
		fieldList.addElement("prefsPrivacyMessageAccept");

		labelsByName = new Hashtable(10);
		labelsByName.put("prefsPrivacyMessageAccept",ThemeResources2.getInstance().getString2(ResourceIds4.privacyMessageAcceptLabel));
		labelsByName.put("prefsMiscOverrideDisplayName",ThemeResources2.getInstance().getString2(ResourceIds4.overrideDisplayNameLabel));
		labelsByName.put("prefsMiscOverrideDisplayNameName",ThemeResources2.getInstance().getString2(ResourceIds4.overrideDisplayNameNameLabel));
		labelsByName.put("prefsOSCARIgnoreSystem",ThemeResources2.getInstance().getString2(ResourceIds4.oscarIgnoreSystemLabel));
		labelsByName.put("prefsXMPPResource",ThemeResources2.getInstance().getString2(ResourceIds4.xmppResourceLabel));
		// The checkbox var and its text var share one label resource; the same holds for the XMPP
		// priority pair below.
		labelsByName.put("prefsXMPPResourceName",ThemeResources2.getInstance().getString2(ResourceIds4.xmppResourceLabel));
		labelsByName.put("prefsXMPPLegacySSL",ThemeResources2.getInstance().getString2(ResourceIds4.xmppLegacySslLabel));
		labelsByName.put("prefsXMPPPriority",ThemeResources2.getInstance().getString2(ResourceIds4.xmppPriorityLabel));
		labelsByName.put("prefsXMPPPriorityValue",ThemeResources2.getInstance().getString2(ResourceIds4.xmppPriorityLabel));
		labelsByName.put("prefsAstraSSO",ThemeResources2.getInstance().getString2(ResourceIds4.astraSsoLabel));
		labelsByName.put("prefsXMPPSSLv3",ThemeResources2.getInstance().getString2(ResourceIds4.xmppSslv3Label));
		labelsByName.put("myHeaderAdvanced",ThemeResources2.getInstance().getString2(ResourceIds4.advancedHeaderLabel));

		hiddenLabels = new Hashtable(10);
		hiddenLabels.put("prefsMiscOverrideDisplayNameName",ThemeResources2.getInstance().getString2(ResourceIds4.overrideDisplayNameNameLabel));
		hiddenNames = new Vector();
		// For prefsMiscOverrideDisplayNameName, the label view is hidden and the same text appears
		// as the hint.
		hiddenNames.add("prefsMiscOverrideDisplayNameName");
	}

	public static final InterfaceXmlProcessor getInstance() {
		return instance;
	}

	/**
	 * Serializes the children of one view group, recursing into nested groups. Before writing, it
	 * syncs the hidden checkbox of a checkbox-and-text cluster.
	 */
	public String toXml(ViewGroup cluster) {
		// A header row may lead the checkbox and text
		int h = (cluster.getChildCount() == 3 && cluster.getChildAt(0).getTag() instanceof FixedField) ? 1 : 0;
		// Example: a cluster tagged ClusterMarker holding [header FixedField, CheckBoxField,
		// TextField] gives h = 1, so the checkbox is child 1 and the text is child 2. An untagged
		// root layout never takes this branch.
		if (cluster.getChildCount() == 2 + h &&
			cluster.getChildAt(h).getTag() instanceof CheckBoxField &&
			cluster.getChildAt(1 + h).getTag() instanceof TextField &&
			cluster.getTag() instanceof ClusterMarker) {
			// Before writing, a checkbox-and-text cluster's checkbox is set from whether its text is
			// non-empty. That checkbox was hidden when the cluster was closed.
			if (((TextField)cluster.getChildAt(1 + h).getTag()).getValue() != null &&
				((TextField)cluster.getChildAt(1 + h).getTag()).getValue().length() > 0) {
				((CheckBoxField)cluster.getChildAt(h).getTag()).setChecked(true);
			}
			else {
				((CheckBoxField)cluster.getChildAt(h).getTag()).setChecked(false);
			}
		}
		StringBuilder sb = new StringBuilder();
		String page = null;
		XmlField ff;

		sb.append("<interface type='submit'>");

		for (int z = 0, y = cluster.getChildCount(); z < y; ++z) {
			View view = cluster.getChildAt(z);
			// Headers are display-only and skipped. A view whose tag is an XmlField is written as
			// a field even when it is itself a ViewGroup, such as the inflated text-field layout.
			// Only other groups, such as clusters, are recursed into.
			if (!(view.getTag() instanceof FixedField) && view.getTag() instanceof XmlField) {
				ff = (XmlField) view.getTag();
				// A new page element opens whenever the label differs from the previous field's
				// label. For example, fields labelled A, B, A produce three page elements. A
				// nested cluster tracks its own page variable, so its fields get their own page
				// element inside cs:cluster.
				if (!StringUtils.areEqual(page, ff.getLabel())) {
					if (page != null) {
						sb.append("</x></page>");
					}
					sb.append("<page label='").append(StringUtils.xmlEscape(ff.getLabel()));
					sb.append("'><x xmlns='jabber:x:data' type='submit'>");
					page = ff.getLabel();
				}

				// Only the label and the value pass through xmlEscape; type, var, default and
				// shared are written as stored.
				sb.append("<field type='").append(ff.getType());
				sb.append("' var='").append(ff.getName());

				// cs:default and cs:shared appear only when the parsed field carried the default
				// or shared attribute.
				if (ff.getDefaultValue() != null) {
					sb.append("' cs:default='").append(ff.getDefaultValue());
				}

				if (ff.getSharedValue() != null) {
					sb.append("' cs:shared='").append(ff.getSharedValue());
				}

				sb.append("'><value>");
				// Checkbox and radio fields give "1" or "0", and text fields give their current
				// text.
				sb.append(StringUtils.xmlEscape(ff.getValue()));
				sb.append("</value></field>");
			}
			else if (view instanceof ViewGroup) {
				// Nested clusters are serialized recursively
				sb.append("<cs:cluster>").append(toXml((ViewGroup) view)).append("</cs:cluster>");
			}
		}

		// Closes the last open page. A group that holds only clusters opens no page and writes
		// only cs:cluster elements.
		if (page != null) {
			sb.append("</x></page>");
		}

		sb.append("</interface>");
		return sb.toString();
	}

	public void parseXml(Activity activity, String acctMedium, String acctName, int index, String xml, boolean hideGui, LinearLayout rl) {
		try {
			LogFile.GetInstance().Write("InterfaceXMLProcessor.ParseXML: starting parser.parse()");
			// Discards radio-check tasks left queued by an earlier parse that did not finish.
			TaskQueue.getInstance().clear2(queueKey);
			handler.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			handler.isHidden = hideGui;
			handler.rootLayout = rl;
			handler.accountMedium = acctMedium;
			handler.accountName = acctName;
				// A null or unknown medium leaves fieldNames null, which turns off filtering,
				// ordering and header rows.
				handler.fieldNames = (acctMedium != null) ? (Vector)fieldsByPage.get(acctMedium) : null;
			parser.parse(xml, handler);
			// The index is stored and the queued radio checks run only when the parser reports it
			// has stopped running; otherwise those checks stay queued until the next clear2.
			if (!parser.isRunning()) {
				insertIndex = index;
				TaskQueue.getInstance().flush(null, queueKey);
			}
			LogFile.GetInstance().Write("InterfaceXMLProcessor.ParseXML: completing parser.parse()");
		} catch (Throwable t) {
			LogFile.GetInstance().Write("InterfaceXMLProcessor.ParseXML Exception: Error during parsing. What(): " + t.toString() );
		}
	}

	/**
	 * Wraps an edit text and reads its value live at serialization time; the label it stores is
	 * the page label, not the field's display label.
	 */
	private class TextField implements XmlField {
		private String label;
		private String name;
		private String defaultValue;
		private String sharedValue;
		private TextView textView;

		TextField(String label, String name, String defaultValue, String sharedValue, TextView view) {
			this.label = label;
			this.name = name;
			this.defaultValue = defaultValue;
			this.sharedValue = sharedValue;
			this.textView = view;
		}

		@Override public String getLabel() {return label;}
		@Override public String getSharedValue() {return sharedValue;}
		@Override public String getName()       {return name;}
		@Override public String getValue()      {return textView.getText().toString();}
		@Override public String getDefaultValue() {return defaultValue;}
		@Override public String getType()       {return "text-single";}
	}

	/**
	 * Its value is "1" or "0" from the live checkbox; toXml uses setChecked to derive a hidden
	 * checkbox from its paired text.
	 */
	private class CheckBoxField implements XmlField {
		private String label;
		private String name;
		private String defaultValue;
		private String sharedValue;
		private CheckBox checkBox;

		CheckBoxField(String label, String name, String defaultValue, String sharedValue, CheckBox view) {
			this.label = label;
			this.name = name;
			this.defaultValue = defaultValue;
			this.sharedValue = sharedValue;
			this.checkBox = view;
		}

		@Override public String getLabel() {return label;}
		@Override public String getSharedValue() {return sharedValue;}
		@Override public String getName()       {return name;}
		@Override public String getValue()      {return checkBox.isChecked() ? "1" : "0";}
		@Override public String getDefaultValue() {return defaultValue;}
		@Override public String getType()       {return "boolean";}
		public void setChecked(boolean checked) { checkBox.setChecked(checked); }
	}

	/**
	 * Each radio button is written as its own "choice" field with "1" or "0".
	 */
	private class RadioField implements XmlField {
		private String label;
		private String name;
		private String defaultValue;
		private String sharedValue;
		private RadioButton radioButton;

		RadioField(String label, String name, String defaultValue, String sharedValue, RadioButton view) {
			this.label = label;
			this.name = name;
			this.defaultValue = defaultValue;
			this.sharedValue = sharedValue;
			this.radioButton = view;
		}

		@Override public String getLabel() {return label;}
		@Override public String getSharedValue() {return sharedValue;}
		@Override public String getName()       {return name;}
		@Override public String getValue()      {return radioButton.isChecked() ? "1" : "0";}
		@Override public String getDefaultValue() {return defaultValue;}
		@Override public String getType()       {return "choice";}
	}

	/**
	 * Tags header rows: toXml skips it, while toXml and the cluster end tag use it to spot a
	 * leading header. Its null name gives it order index -1.
	 */
	private class FixedField implements XmlField {
		private String label;

		FixedField(String label) {
			this.label = label;
		}

		@Override public String getLabel() {return label;}
		@Override public String getSharedValue() {return null;}
		@Override public String getName()       {return null;}
		@Override public String getValue()      {return null;}
		@Override public String getDefaultValue() {return null;}
		@Override public String getType()       {return "fixed";}
	}

	/**
	 * Marks a LinearLayout as a cluster built from XML; toXml syncs checkboxes only in groups
	 * tagged with it.
	 */
	private class ClusterMarker {}

	/**
	 * The contract every tagged view follows; getLabel returns the page label the field was parsed
	 * under.
	 */
	private interface XmlField {
		public String getLabel();
		public String getSharedValue();
		public String getName();
		public String getValue();
		public String getDefaultValue();
		public String getType();
	}

	/**
	 * Builds views from parse callbacks. A field's attributes are captured at its start tag, its
	 * value text arrives in onText, and its view is created only when the value element closes, so
	 * a field with no value element gets no view.
	 */
	private final class ParseHandler extends XmlParser.Handler2 {
		LayoutInflater inflater;

		// State data for parsing
		String pageLabel;
		/**
		 * Null when the current field is unknown to the medium's list, which makes onText and
		 * onEndTag ignore it.
		 */
		String fieldType;
		/**
		 * The most recent start tag; onText keeps text only while this is "value".
		 */
		String currentTag;
		String accountMedium;
		String accountName;
		String fieldLabel;
		String fieldVar;
		String rawValue;
		String fieldDefault;
		String fieldShared;
		int depth;
		/**
		 * The medium's ordered var list, or null when ordering and filtering are off.
		 */
		Vector fieldNames;
		LinearLayout currentContainer;
		/**
		 * The open clusters, innermost last; currentContainer is the top of this stack, or
		 * rootLayout when the stack is empty.
		 */
		Vector containerStack = new Vector(3);
		String fieldValue;
		LinearLayout rootLayout;
		boolean isHidden;

		/**
		 * Adds a header row when the entry just before fieldVar in the list starts with
		 * "myHeader". Example for ASTRA: "prefsMiscOverrideDisplayName" sits at 1, and entry 0 is
		 * "myHeaderAdvanced", so the advanced header is added. With order index -1, the header is
		 * appended at the end, landing directly above its field only when no later-ordered sibling
		 * is already present.
		 */
		private void addHeaderLabel() {
			if (fieldNames != null && fieldNames.indexOf(fieldVar) > 0 &&
					((String)fieldNames.elementAt(fieldNames.indexOf(fieldVar) - 1)).startsWith("myHeader")) {
				TextView t = (TextView) inflater.inflate(ResourceIds3.headerFieldLayout, currentContainer, false);
				t.setText((String) labelsByName.get(fieldNames.elementAt(fieldNames.indexOf(fieldVar) - 1)));
				t.setTag(new FixedField(pageLabel));
				addViewInOrder(t);
			}
		}

		/**
		 * Returns a tagged view's list position, or for an untagged group the maximum over its
		 * descendants. It returns -1 when nothing matches or fieldNames is null. Example: a
		 * cluster holding JABBER vars at positions 9 and 10 yields 10.
		 */
		private int maxFieldIndex(View view) {
			int temp,max = -1;
			if (fieldNames != null && (view.getTag() instanceof XmlField || view instanceof ViewGroup)) {
				if (view.getTag() instanceof XmlField) {
					return fieldNames.indexOf(((XmlField) view.getTag()).getName());
				}
				else if (view instanceof ViewGroup) {
					for (int z = 0, y = ((ViewGroup)view).getChildCount(); z < y; ++z) {
						temp = maxFieldIndex(((ViewGroup)view).getChildAt(z));
						max = (max > temp) ? max : temp;
					}
				}
			}
			return max;
		}

		/**
		 * Insertion sort into currentContainer: the view goes before the first child whose
		 * position is at or after its own, so it goes ahead of an equal one. Example: with
		 * children at [2, 5], a view at 3 lands at slot 1. Views at -1, or any view when ordering
		 * is off, are appended.
		 */
		private void addViewInOrder(View view) {
			if (fieldNames != null && (view.getTag() instanceof XmlField || view instanceof ViewGroup)) {
				int index = maxFieldIndex(view);
				if (index < 0) {
					currentContainer.addView(view);
				}
				else {
					for (int z = 0, y = currentContainer.getChildCount(); z < y; ++z) {
						int temp = maxFieldIndex(currentContainer.getChildAt(z));
						if (temp >= index && temp >= 0) {
							((ViewGroup)currentContainer).addView(view, z);
							return;
						}
					}
					currentContainer.addView(view);
				}
			}
			else {
				currentContainer.addView(view);
			}
		}

		/**
		 * Removes each %...% span, percent signs included. Example: "Port %p% number" has x=5 and
		 * end=7, giving "Port " + " number". The sequence "%%" disappears entirely.
		 */
		private String removePercentTokens(String in) {
			if (in == null) {return null;}
			int x;
			while ((x = in.indexOf('%')) >= 0) {
				int end = in.indexOf('%', x+1);
				// An unmatched '%' is left in place
				if (end < 0) {return in;}
				in = ((x > 0) ? in.substring(0, x) : "") +
				((end < in.length()-1) ? in.substring(end+1) : "");
			}
			return in;
		}

		/**
		 * Unescapes and keeps text only inside the value element of a field that was not filtered
		 * out.
		 */
		@Override
		public void onText(String str, int start, int end) {
			if (currentTag.equals("value") && fieldType != null) {
				rawValue = StringUtils.xmlUnescape(str.substring(start, end));
			}
		}

		@Override
		public void onEndTag(String tag) {
			if (tag.equals("value") && fieldType != null) {
				// A fixed field only stores its upper-cased value; no view is created for it.
				if (fieldType.equals("fixed")) {
					fieldValue = (rawValue != null) ? rawValue.toUpperCase() : null;
				}
				else if (fieldType.equals("text-single")) {
					addHeaderLabel();
					View v = inflater.inflate(ResourceIds3.textFieldLayout, currentContainer, false);
					AppCompatEditText t = (AppCompatEditText)v.findViewById(ResourceIds2.textFieldEdit);
					TextView l = (TextView)v.findViewById(ResourceIds2.textFieldLabel);
					ColorTintUtils.applyEditTextTint(t);
					l.setText(fieldLabel);
					t.setText(rawValue);
					// A var missing from hiddenLabels gets a null hint.
					t.setHint((CharSequence)hiddenLabels.get(fieldVar));
					// The label shows only when it is non-empty and the var is not in hiddenNames.
					l.setVisibility(((fieldLabel != null && fieldLabel.length() > 0) &&
						hiddenNames.indexOf(fieldVar) < 0) ? View.VISIBLE : View.GONE);
					v.setTag(new TextField(pageLabel, fieldVar, fieldDefault, fieldShared, t));
					addViewInOrder(v);
				}
				else if (fieldType.equals("boolean"))  {
					addHeaderLabel();
					// Only "1", "on" or "true" check the box; any other value, such as "TRUE" or
					// "yes", leaves it unchecked.
					boolean checked = (rawValue != null && rawValue.length() > 0 && (rawValue.equals("1") || rawValue.equals("on") || rawValue.equals("true")));
					AppCompatCheckBox c = (AppCompatCheckBox) inflater.inflate(ResourceIds3.checkBoxFieldLayout, currentContainer, false);
					ColorTintUtils.applyCheckBoxTint(c);
					c.setText(fieldLabel);
					c.setChecked(checked);
					c.setTag(new CheckBoxField(pageLabel, fieldVar, fieldDefault, fieldShared, c));
					addViewInOrder(c);
				}
				else if (fieldType.equals("choice")) {
					addHeaderLabel();
					boolean checked = (rawValue != null && rawValue.length() > 0 &&
										(rawValue.equals("1") || rawValue.equals("on") || rawValue.equals("true")));
					// The first radio button in an empty open cluster replaces that cluster on the
					// stack with a radio-styled one. It is inflated against the next-outer
					// container, or the root when none is open. Outside a cluster it goes to the root.
					if (currentContainer.getChildCount() <= 0 && !containerStack.isEmpty()) {
						// Replace the current empty container with a radio-styled one
						LinearLayout container = (containerStack.size() >= 2) ? (LinearLayout)containerStack.elementAt(containerStack.size()-2) : rootLayout;
						// The dropped empty cluster was never attached, because a cluster joins
						// its parent only at its end tag.
						containerStack.removeElementAt(containerStack.size()-1);
						// The container serves only as the layout parent for inflation; the new
						// cluster is attached later, when its end tag arrives.
						currentContainer = (LinearLayout)inflater.inflate(ResourceIds3.radioClusterLayout, container, false);
						currentContainer.setTag(new ClusterMarker());
						containerStack.addElement(currentContainer);
					}
					final AppCompatRadioButton r = (AppCompatRadioButton) inflater.inflate(ResourceIds3.radioFieldLayout, currentContainer, false);
					ColorTintUtils.applyRadioTint(r);
					r.setText(fieldLabel);
					// The check is applied when parseXml flushes the queue after parsing, by which
					// point the button has been placed.
					TaskQueue.getInstance().enqueue(queueKey, new Runnable() {
						@Override
						public void run() {r.setChecked(checked);}
					});
					r.setTag(new RadioField(pageLabel, fieldVar, fieldDefault, fieldShared, r));
					addViewInOrder(r);
				}
			}
			else if (tag.equals("cluster")) {
				// In a checkbox-plus-text cluster, with or without a leading header, the checkbox
				// is hidden; toXml later derives its state from whether the text is empty.
				if (currentContainer.getChildCount() == 2 && currentContainer.getChildAt(0).getTag() instanceof CheckBoxField &&
						currentContainer.getChildAt(1).getTag() instanceof TextField) {
					currentContainer.getChildAt(0).setVisibility(View.GONE);
				}
				else if (currentContainer.getChildCount() == 3 && currentContainer.getChildAt(0).getTag() instanceof FixedField && currentContainer.getChildAt(1).getTag() instanceof CheckBoxField &&
						currentContainer.getChildAt(2).getTag() instanceof TextField) {
					currentContainer.getChildAt(1).setVisibility(View.GONE);
				}
				// Pops the finished cluster and places it in its parent by the highest list
				// position among its fields.
				View tmp = currentContainer;
				containerStack.removeElementAt(containerStack.size()-1);
				currentContainer = (!containerStack.isEmpty()) ? (LinearLayout) containerStack.lastElement() : rootLayout;
				addViewInOrder(tmp);
			}
		}

		/**
		 * Releases the views and the per-call state held by the shared handler and empties the
		 * stack.
		 */
		@Override
		public void onEndDocument() {
			rootLayout = null;
			pageLabel = null;
			fieldType = null;
			currentTag = null;
			accountMedium = null;
			accountName = null;
			fieldLabel = null;
			fieldVar = null;
			rawValue = null;
			fieldDefault = null;
			fieldShared = null;
			fieldNames = null;
			fieldValue = null;
			currentContainer = null;
			containerStack.removeAllElements();
		}

		/**
		 * Starting a field resets its per-field state, and starting a cluster pushes a new,
		 * unattached container.
		 */
		@Override
		public void onStartTag(String tag, Hashtable attributes) {
			currentTag = tag;
			// Stops the parse when the account element's name or medium differs from the values
			// passed to parseXml.
			if (tag.equals("account")) {
				if (!((String) attributes.get("name")).equals(accountName) ||
					!((String) attributes.get("medium")).equals(accountMedium)) {
					parser.stop();
				}
			}
			if (tag.equals("page")) {
				pageLabel = (String) attributes.get("label");
			}
			else if (tag.equals("field")) {
				fieldType = (String) attributes.get("type");
				fieldVar = (String) attributes.get("var");
				fieldDefault = (String) attributes.get("default");
				fieldShared = (String) attributes.get("shared");
				// When a list exists, a var that is not in it nulls fieldType so the field is
				// skipped; a field with no var is kept.
				fieldType = (fieldVar != null && fieldNames != null && !fieldNames.contains(fieldVar)) ? null : fieldType;
				// A fixed label from labelsByName wins; otherwise the XML label is unescaped and
				// stripped of %...% spans.
				fieldLabel = (fieldVar != null && labelsByName.containsKey(fieldVar)) ? (String)labelsByName.get(fieldVar) : removePercentTokens(StringUtils.xmlUnescape((String) attributes.get("label")));
				// Cleared so that one field's value text cannot carry over to the next field.
				rawValue = null;
			}
			else if (tag.equals("cluster")) {
				// This is probably going to be a checkbox and some text, but we don't know that until later, so create an empty cluster and deal with it then
				LinearLayout last = currentContainer;
				currentContainer = (LinearLayout) inflater.inflate(ResourceIds3.clusterLayout, last, false);
				currentContainer.setTag(new ClusterMarker());
				containerStack.addElement(currentContainer);
			}
		}

		/**
		 * Relies on parseXml having set rootLayout first, since parsing starts with the root as
		 * the current container.
		 */
		@Override
		public void onStartDocument() {
			containerStack.removeAllElements();
			currentContainer = rootLayout;
			depth = 0;
		}
	}

	/** Tints a field of the account screens in the theme's accent colour (outline and hint). */
	public static void styleLayout(com.google.android.material.textfield.TextInputLayout til) {
		// ColorStateList.valueOf gives the hint one accent colour in every state.
		int accent = ThemeResources2.getInstance().getAccentColor();
		til.setBoxStrokeColor(accent);
		til.setHintTextColor(android.content.res.ColorStateList.valueOf(accent));
	}

}//InterfaceXmlProcessor
