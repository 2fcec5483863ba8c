/*
 * Executable action that opens a RestWizard on the MdNode it is handed, always returning null.
 */
package com.zenriza.addons.httprest.wizard;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.exception.ExecuteException;

import java.util.Map;

public class InvokeWSAction implements IExecute {

	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		// A non-MdNode argument fails here with ClassCastException.
		MdNode node = (MdNode) object;
		RestWizard wiz = new RestWizard(node);

		wiz.launchWizard();

		return null;
	}

}
