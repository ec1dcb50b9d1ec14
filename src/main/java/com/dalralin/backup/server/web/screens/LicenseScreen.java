/*
 * Handles the licence page. After setup and a superuser check it runs at most one action, chosen
 * by the form's action index. It then always puts the key status and the feature lines into the
 * template context. An action that ends in a display error only flags the request, so the status
 * is still shown.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.ClusterNodePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivator;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseFeatureStatus;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * The licence of this server for a superuser: the key status and one line a licensed feature (its value,
 * and the hosts counted against it). The form's action, by its index, goes to LicenseActivator.
 */
public class LicenseScreen extends BaseScreen {
	private static Logger log = Logger.getLogger(LicenseScreen.class.getName());

	/**
	 * The action by index: 1 activates, 2 applies the key, 3 builds a licence request, 4 imports the licence file,
	 * 5 activates the cluster node of the given host name.
	 */
	public static final String ACTION_PARAM_NAME = "action";
	/** The licence key as text, in KeyEncoder's form. */
	public static final String KEY_PARAM_NAME = "key";
	/** The host name of the cluster node to activate. */
	public static final String NODE_PARAM_NAME = "node";

	/** The features that LicenseManager counts hosts for: primary hosts, replica hosts, flag-64 and flag-128 hosts. */
	private static final long[] FEATURES = { 3974883046L, 3974883053L, 3974883050L, 3974883055L };

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void handleRequest(WebRequest req) throws WebException, InvalidUserException {
		prepare(req);
		// prepare has already refused a missing user, so user is not null here.
		if (!user.isSuperUser()) {
			throw new InvalidUserException("Only a superuser manages the licence");
		}
		LicenseActivator activator = new LicenseActivator(user, req);
		try {
			// A missing action reads as 0; that, like any index outside 1 to 5, runs nothing and
			// just shows the status.
			switch (formData.getInt(ACTION_PARAM_NAME, 0)) {
			case 1:
				activator.activateLicense();
				break;
			case 2:
				// The key text is Base64-decoded to bytes before it goes to the activator.
				activator.applyLicenseKey(Base64.decodeBase64(formData.getString(KEY_PARAM_NAME, "").getBytes()));
				break;
			case 3:
				// Only this action leaves extra output, the built request, for the template.
				context.put("licenseRequest", activator.buildLicenseRequest());
				break;
			case 4:
				activator.importLicenseFile();
				break;
			case 5:
				activator.activateOnNode(ClusterNodePeer.doGetByHostName(formData.getString(NODE_PARAM_NAME, "")));
				break;
			}
		} catch (WebDisplayErrorException e) {
			// The error stays on the page, and the status below is still filled.
			req.setDisplayError(true);
		} catch (IOException e) {
			throw new WebException("Could not import the licence file", e);
		} catch (OMException e) {
			throw new WebException("Could not read the cluster node", e);
		} catch (OMNotFoundException e) {
			// Reached when action 5 names a host that has no cluster node.
			throw new WebException("No cluster node " + formData.getString(NODE_PARAM_NAME, ""), e);
		}
		// Filled after the action, so the page reflects a key just applied or imported.
		context.put("licenseKeyStatus", new LicenseKeyStatus());
		context.put("licenseFeatures", getFeatureStatus());
	}

	private List getFeatureStatus() {
		LicenseManager manager = LicenseManager.getInstance();
		List lines = new ArrayList();
		for (int i = 0; i < FEATURES.length; i++) {
			long used = -1; // not known, as LicenseKeyStatus's disk usage, when the hosts cannot be counted
			try {
				// Indexes 2 and 3 use their own counters and the rest count by feature, so
				// FEATURES must keep this order. For example, i = 0 calls
				// countHostsByFeature(FEATURES[0]) and i = 2 calls countFlag64Hosts.
				used = i == 2 ? manager.countFlag64Hosts() : i == 3 ? manager.countFlag128Hosts()
						: manager.countHostsByFeature(FEATURES[i]);
			} catch (KeyException e) {
				log.warn("Could not count the hosts of " + Feature.featureToString(FEATURES[i]), e);
			}
			// On KeyException used stays -1 and the line is still added, so the list always has
			// four entries.
			lines.add(new LicenseFeatureStatus(FEATURES[i], manager.getFeatureValue(FEATURES[i]), used));
		}
		return lines;
	}
}
