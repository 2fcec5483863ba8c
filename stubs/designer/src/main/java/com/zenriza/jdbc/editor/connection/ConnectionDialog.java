package com.zenriza.jdbc.editor.connection;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for the host: the JDBC connection page of the server wizard. It shows the raw URL
 * (editable), the URL evaluated against the node and the connection properties, and keeps the URL
 * in its controller's bean.
 */
public class ConnectionDialog extends WizardPage
{
	private final ConnectionController controller = new ConnectionController();

	private String evaluatedUrl = ""; //$NON-NLS-1$

	private Text urlText;

	private Text evaluatedUrlText;

	private Text propertiesText;

	public ConnectionDialog()
	{
		super("Connection"); //$NON-NLS-1$
		setTitle(getName());
	}

	public ConnectionController getController()
	{
		return controller;
	}

	/** Shows a new URL: the raw one, kept in the bean, and the one evaluated against the node. */
	public void resetUrl(String rawUrl, String evaluatedUrl)
	{
		controller.getBean().setUrl(rawUrl);
		this.evaluatedUrl = evaluatedUrl == null ? "" : evaluatedUrl; //$NON-NLS-1$
		refresh();
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		urlText = field(composite, "URL", SWT.BORDER); //$NON-NLS-1$
		urlText.addModifyListener(e -> controller.getBean().setUrl(urlText.getText()));
		evaluatedUrlText = field(composite, "Evaluated URL", SWT.BORDER | SWT.READ_ONLY); //$NON-NLS-1$
		propertiesText = field(composite, "Properties", SWT.BORDER | SWT.READ_ONLY); //$NON-NLS-1$
		setControl(composite);
		refresh();
	}

	@Override
	public void setVisible(boolean visible)
	{
		refresh();
		super.setVisible(visible);
	}

	private Text field(Composite composite, String label, int style)
	{
		new Label(composite, SWT.NONE).setText(label);
		Text text = new Text(composite, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private void refresh()
	{
		if (urlText == null || urlText.isDisposed())
		{
			return;
		}
		String url = controller.getBean().getUrl() == null ? "" : controller.getBean().getUrl(); //$NON-NLS-1$
		if (!urlText.getText().equals(url))
		{
			urlText.setText(url);
		}
		evaluatedUrlText.setText(evaluatedUrl);
		StringBuilder properties = new StringBuilder();
		for (Map.Entry<String, String> entry : controller.getBean().getConnectionProperties().entrySet())
		{
			properties.append(properties.length() == 0 ? "" : ", ").append(entry.getKey()).append('=').append(entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		propertiesText.setText(properties.toString());
	}
}
