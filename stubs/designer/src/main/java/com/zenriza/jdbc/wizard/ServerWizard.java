package com.zenriza.jdbc.wizard;

import java.util.Map;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeNativeEvaluator;
import com.torrimex.md.util.MdFactoryHelper;
import com.zenriza.jdbc.editor.connection.ConnectionBean;
import com.zenriza.jdbc.editor.connection.ConnectionDialog;
import com.zenriza.md.ui.editor.ui.MdWizard;

/**
 * Stand-in for the host: the wizard of a JDBC server node. Its own page, the connection page
 * ({@link ConnectionDialog}), follows the pages that a subclass adds first. It shows the node's
 * URL and connection properties, and on Finish stores them back into the node's {@code url} and
 * {@code connectionProperties} attributes. Reversing the server's tables is left out: the JDBC
 * drivers are the product's own.
 */
public class ServerWizard extends MdWizard
{
	private static final String URL = "url"; //$NON-NLS-1$

	private static final String PROPERTIES = "connectionProperties"; //$NON-NLS-1$

	private final ConnectionDialog cad = new ConnectionDialog();

	public ConnectionDialog getCad()
	{
		return cad;
	}

	@Override
	public void addPages()
	{
		addPage(cad);
	}

	@Override
	public void setNode(MdNode node)
	{
		super.setNode(node);
		ConnectionBean bean = cad.getController().getBean();
		Attribute properties = node.getAttributeByShortCode(PROPERTIES);
		if (properties != null)
		{
			bean.getConnectionProperties().putAll(properties.getValueEntry());
		}
		String url = node.getAttributeValueByShortCode(URL);
		if (url != null)
		{
			cad.resetUrl(url, MdAttributeNativeEvaluator.evaluate(url, node, null));
		}
	}

	@Override
	public boolean performFinish()
	{
		MdNode node = getNode();
		ConnectionBean bean = cad.getController().getBean();
		node.setAttribute(URL, bean.getUrl(), true);
		Map<String, String> connectionProperties = bean.getConnectionProperties();
		Attribute properties = node.getAttributeByShortCode(PROPERTIES);
		if (properties == null && !connectionProperties.isEmpty())
		{
			properties = MdFactoryHelper.createAttribute(node.getDefType() + "." + PROPERTIES); //$NON-NLS-1$
			node.getAttribute().add(properties);
		}
		if (properties != null)
		{
			properties.getValueEntry().clear();
			properties.getValueEntry().putAll(connectionProperties);
		}
		return true;
	}
}
