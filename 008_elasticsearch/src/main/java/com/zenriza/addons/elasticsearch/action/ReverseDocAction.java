/*
 * Turns the index and document structure found on a search server over HTTP into MdNode metadata,
 * then merges it into the existing model. reverse works out the selected type, index and server
 * nodes and builds an SSLContext from the server's keystore and truststore. It then calls
 * getReversedNodes, which GETs the /_all listing and creates one index node per matching index.
 * For each such index the response handler calls reverseType, which runs a paged _search and
 * builds a type node from the first hit's _source. Both requests go through httpGet with
 * credentials from getCredential, and the collected nodes are finally handed to
 * IncrementalReverser.
 */
package com.zenriza.addons.elasticsearch.action;

import com.zenriza.addons.elasticsearch.Messages;
import com.zenriza.addons.json.JSONReverser;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.runtime.json.JsonNode;
import com.drarara.xdi.designer.core.SSLContextFactory;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.drarara.xdi.designer.core.utils.EnvironmentVariableHelper;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReverseDocAction implements IExecute {

	/**
	 * Only debug messages about unparsable Content-Type headers are written here.
	 */
	private static final Logger logger = LogManager.getLogger(ReverseDocAction.class);

	/**
	 * Casts the given object to MdNode, so any other object type fails with ClassCastException;
	 * configuration and params are ignored, and the result is always null.
	 */
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
        MdNode node = (MdNode) object;
		reverse(node);
		return null;
	}

	/**
	 * The data argument is passed on to getReversedNodes, which does not read it, so null changes
	 * nothing.
	 */
	public static void reverse(MdNode node) throws ExecuteException {
		reverse(node, null);
    }

    /**
     * Sends one _search request for indexName and turns the response into a type node named
     * indexName with physicalName "_doc". Its children are the fixed fields index, type, id and
     * parent, then the first hit's _source renamed document, then version, found and created. The
     * type node is attached to index only when the response contains a hit.
     */
    private static void reverseType(MdNode index, MdNode originalIndex, String indexName, String typeName, String strUrl, String uuid, SSLContext sslContext) throws Exception {
        // Reverse the schema
        MdNode type = MdFactoryHelper.createMdNode("com.torrimex.elasticsearch.type");
        type.setSubstituteContainer(index);
        type.setName(indexName);
        if (null != originalIndex) {
            Iterator<MdNode> nodeIterator = originalIndex.getNode().iterator();
            while (nodeIterator.hasNext()) {
                MdNode node = nodeIterator.next();
                if (node.getDefType().equals("com.torrimex.elasticsearch.type")) {
                    if (null == uuid) {
                        type.setName(node.getName());
                        break;
                    } else {
                    	if (node.getId().equals(uuid)) {
                    		type.setName(node.getName());
                    		break;
                    	}
                    }
                }
            }
        }

        type.setAttribute("physicalName", typeName, false);

        // Paging falls back to size 100 and from 0 when the server attribute is missing or empty.
        // Values are appended to the URL unchanged.
        String reverseSize = index.evaluate("ancestor-or-self::server/@reverseSize"); //$NON-NLS-1$
        if (null == reverseSize || reverseSize.isEmpty()) {
            reverseSize = "100"; //$NON-NLS-1$
        }
        String reverseFrom = index.evaluate("ancestor-or-self::server/@reverseFrom"); //$NON-NLS-1$
        if (null == reverseFrom || reverseFrom.isEmpty()) {
            reverseFrom = "0"; //$NON-NLS-1$
        }
        type.setName(indexName);
        type.setAttribute("physicalName", "_doc", false);
        // For example, reverseSize 50 and reverseFrom 10 on index "logs" give
        // <url>/logs/_search?size=50&from=10.
        String url = strUrl + "/" + indexName + "/_search?size=" + reverseSize + "&from=" + reverseFrom; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        Credential credential = getCredential(index);
        JSONReverser jr = new JSONReverser();
        // The reverser is given the type node as parent before any response is parsed.
        jr.setParentNode(type);

        // Runs inside httpGet while the response is open. Counter i gives each child a consecutive
        // position: with a hit, index 1, type 2, id 3, parent 4, document 5, version 6, found 7,
        // created 8; without one, document is skipped and version gets 5.
        HttpClientResponseHandler<Void> handler = r -> {
            MdNode exchattr;
            int i = 1;
            exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
            exchattr.setName("index");
            type.getNode().add(exchattr);
            exchattr.setAttribute("type", "string", false);
            exchattr.setPosition(BigInteger.valueOf(i++));
            exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
            exchattr.setName("type");
            type.getNode().add(exchattr);
            exchattr.setAttribute("type", "string", false);
            exchattr.setPosition(BigInteger.valueOf(i++));
            exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
            exchattr.setName("id");
            type.getNode().add(exchattr);
            exchattr.setAttribute("type", "string", false);
            exchattr.setPosition(BigInteger.valueOf(i++));
            exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
            exchattr.setName("parent");
            type.getNode().add(exchattr);
            exchattr.setAttribute("type", "string", false);
            exchattr.setPosition(BigInteger.valueOf(i++));
            // The charset defaults to UTF-8 and is replaced by the charset parameter of the
            // response Content-Type when present; a missing or unparsable header is only logged.
            String charsetAsString = StandardCharsets.UTF_8.name();
            try {
                final String contentType = r.getEntity().getContentType();
                final Charset charset = ContentType.parseLenient(contentType).getCharset();
                if (charset != null) {
                    charsetAsString = charset.name();
                }
            } catch(Exception e) {
                logger.debug("Cannot parse content type", e); //$NON-NLS-1$
            }
            try {
                MdNode doc = jr.reverse(r.getEntity().getContent(), charsetAsString);
                // Walks root object, then the hits object, then the hits array, then its item
                // object, which is the first search hit.
                MdNode hitsO = doc.getNodeByName("com.torrimex.json.object", "hits");
                MdNode hitsA = hitsO.getNodeByName("com.torrimex.json.array", "hits");
                MdNode item = hitsA.getNodeByName("com.torrimex.json.object", "item");
                if (null != item) {
                    MdNode source = item.getNodeByName("com.torrimex.json.object", "_source");
                    // Moving _source under the type as document makes the sampled document's
                    // fields the type's structure.
                    source.setPosition(BigInteger.valueOf(i++));
                    source.setName("document");
                    type.getNode().add(source);
                    index.getNode().add(type);
                }
                exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
                exchattr.setName("version");
                type.getNode().add(exchattr);
                exchattr.setAttribute("type", "number", false);
                exchattr.setPosition(BigInteger.valueOf(i++));
                exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
                exchattr.setName("found");
                type.getNode().add(exchattr);
                exchattr.setAttribute("type", "boolean", false);
                exchattr.setPosition(BigInteger.valueOf(i++));
            } catch(Exception e) {
                // Failures are rethrown unchecked so they can leave the response handler;
                // getReversedNodes finally wraps them in ExecuteException.
                throw new RuntimeException(e);
            }
            exchattr = MdFactoryHelper.createMdNode("com.torrimex.json.value");
            exchattr.setName("created");
            type.getNode().add(exchattr);
            exchattr.setAttribute("type", "boolean", false);
            exchattr.setPosition(BigInteger.valueOf(i++));
            return null;
        };

        // The handler returns nothing; its effect is the nodes it attaches to type and index.
        httpGet(url, credential, sslContext, handler);
    }

    /**
     * In API Key mode, sends an Authorization header "ApiKey " plus Base64 of id:secret, encoded
     * with the platform default charset. Otherwise builds basic credentials and passes them with
     * the flag credentials != null. A new client is built on each call with the given SSL context.
     */
    private static <T> T httpGet(String url, Credential credential, SSLContext sslContext, HttpClientResponseHandler<T> responseHandler) throws IOException {
        Map<String, Object> headers = new HashMap<>();
        Credentials credentials = null;

        if (credential.useApiKey) {
            String encoded = DatatypeConverter.printBase64Binary((credential.id + ":" + credential.secret).getBytes());
            headers.put("Authorization", "ApiKey " + encoded);
        } else {
            credentials = ApacheHttpClient.createBasicAuthCredentials(credential.id, credential.secret.toCharArray());
        }

        ApacheHttpClient client = ApacheHttpClient.build(new ApacheHttpClient.SslConfig(sslContext));

        return client.get(url, Collections.emptyMap(), headers, credentials, credentials != null, responseHandler);
    }

    /**
     * Bundles the nodes that reverse derives from the selected node. doc and index may be null;
     * current is always the selected node.
     */
    public static class RelevantNodes {
        private MdNode docNode;
        private MdNode indexNode;
        private MdNode serverNode;
        private MdNode currentNode;

        public RelevantNodes(MdNode docNode, MdNode indexNode, MdNode serverNode, MdNode currentNode) {
            this.docNode = docNode;
            this.indexNode = indexNode;
            this.serverNode = serverNode;
            this.currentNode = currentNode;
        }

        public MdNode getDocNode() {
            return docNode;
        }

        public MdNode getIndexNode() {
            return indexNode;
        }

        public MdNode getServerNode() {
            return serverNode;
        }

        public MdNode getCurrentNode() {
            return currentNode;
        }
    }

	/**
	 * GETs <httpUrl>/_all, with httpUrl taken from the nearest ancestor-or-self attribute, and
	 * returns one index node per top-level key that is kept. With no selected index every key is
	 * kept; otherwise only a key equal to the selected index's physical name, or having that name
	 * among its aliases. The data argument is not read.
	 */
	public static List<MdNode> getReversedNodes(RelevantNodes relevant, String data, SSLContext sslContext) throws ExecuteException {
        try {
            MdNode doc = relevant.getDocNode();
            MdNode index = relevant.getIndexNode();
            MdNode node = relevant.getCurrentNode();

            String urlStr = node.evaluate("ancestor-or-self::*/@httpUrl"); //$NON-NLS-1$
            if (null == urlStr || urlStr.isEmpty()) {
				throw new ExecuteException(Messages.ReverseDocAction_58);
            }

            HttpClientResponseHandler<List<MdNode>> handler = r -> {
                try {
                    String charsetAsString = StandardCharsets.UTF_8.name();
                    try {
                        final String contentType = r.getEntity().getContentType();
                        final Charset charset = ContentType.parseLenient(contentType).getCharset();
                        if (charset != null) {
                            charsetAsString = charset.name();
                        }
                    } catch(Exception e) {
                        logger.debug("Cannot parse content type", e); //$NON-NLS-1$
                    }
                    JsonNode jsnode = JsonNode.parse(r.getEntity().getContent(), charsetAsString);
                    List<MdNode> nodes = new ArrayList<>();
                    MdNode nodeIndex;
                    Set<String> docTypeAlreadyDone = new HashSet<>();
                    Map<String, List<String>> aliasesMap = new HashMap<>();
                    // A response that is not a JSON object yields an empty list.
                    if (jsnode.isObject()) {
                        for (String key : jsnode.keys()) {
                            nodeIndex = null;
                            JsonNode currentNode = jsnode.get(key);
                            Set<String> aliases = new HashSet<>();
                            JsonNode currentAliases = currentNode.get("aliases");
                            if (null != currentAliases && currentAliases.isObject()) {
                            	aliases.addAll(currentAliases.keys());
                            }
                            // Physical name falls back to the node name when empty; the
                            // placeholder stands in when no index is selected.
                            String indexName = null == index ? "__No__Index__" : index.evaluate("if (@physicalName!='') then @physicalName else @name");
                            // Example: selected physical name "logs", keys "logs-1" (alias "logs")
                            // and "other". Only "logs-1" is kept, as a node named after the
                            // selected index with physicalName "logs", and aliasesMap records logs
                            // -> [logs-1].
                            if (null == index || aliases.contains(indexName) || indexName.equals(key) ) {
                            	nodeIndex = MdFactoryHelper.createMdNode("com.torrimex.elasticsearch.index");
                            	nodeIndex.setSubstituteContainer(node);
                            	nodeIndex.setName(null == index ? key : index.getName());
                            	nodeIndex.setAttribute("physicalName", null == index ? key : indexName, false);
                            	if (aliases.contains(indexName)) {
                            		List<String> list = aliasesMap.get(indexName);
                            		if (null == list) {
                            			list = new ArrayList<String>();
                            			aliasesMap.put(indexName, list);
                            		}
                            		list.add(key);
                            	}
                            	nodes.add(nodeIndex);
                            }
                            // Type reversal runs only for kept keys whose entry has a mappings
                            // object, and it queries the concrete key rather than the alias.
                            if (null != nodeIndex) {
                                JsonNode currentIndex = jsnode.get(key);
                                if (currentIndex.isObject()) {
                                    JsonNode mappings = currentIndex.get("mappings");
                                    if (mappings.isObject()) {
                                        for (String keyType : mappings.keys()) {
                                        	// The type is reversed from the index's documents, not
                                        	// from a mapping key, so it is done once per index.
                                        	if (docTypeAlreadyDone.contains(key)) {
                                        		continue;
                                        	}
                            				// The selected doc's id, if any, is passed as the uuid
                            				// used to find the existing type under index.
                            				reverseType(nodeIndex, index, key, Messages.ReverseDocAction_1, urlStr, null == doc ? null : doc.getId(), sslContext);
                                        	docTypeAlreadyDone.add(key);
                                        }
                                    }
                                }
                            }
                        }
                        // Every index node whose physicalName has alias entries gets the
                        // multi-valued attribute indexes. In the example above, the "logs" node
                        // gets indexes=[logs-1]. Several concrete indexes sharing an alias produce
                        // several nodes with the same physicalName, and each node gets the whole
                        // list.
                        if (!nodes.isEmpty()) {
                        	if (!aliasesMap.isEmpty()) {
                        		for (MdNode indexNode : nodes) {
                        			// Entries are keyed by the physical name the node was given.
                        			List<String> list = aliasesMap.get(indexNode.getAttributeValueByShortCode("physicalName"));
                        			if (null != list) {
                        				addUnboudedStringAttribute(indexNode, "indexes", list);
                        			}
                        		}
                        	}
                        }
                    }
                    return nodes;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };

            // The handler's list becomes the result; RuntimeExceptions from the handler reach the
            // catch below and are wrapped.
            return httpGet(urlStr + "/_all", getCredential(node), sslContext, handler);
        } catch (ExecuteException ee) {
            // ExecuteException is rethrown as is, so the missing-URL message is kept.
            throw ee;
        } catch (Exception e) {
            throw new ExecuteException(e);
        }
    }

    /**
     * Reads authenticationMethod from the nearest server: exactly "API Key" selects apiKeyId and
     * apiKeySecret; any other value, including none, selects httpUser and httpPassword. The stored
     * secret is converted by SemaphoreManagerI.getStringAsciiInfo before use.
     */
    protected static Credential getCredential(MdNode node) throws ExecuteException {
        Credential credential = new Credential();
        try {
            String authenticationMethod = node.evaluate("ancestor-or-self::server/@authenticationMethod");
            credential.useApiKey = "API Key".equals(authenticationMethod);

            // HTTP Credentials
            String idMarkup = credential.useApiKey ? "apiKeyId" : "httpUser";
            credential.id = node.evaluate("ancestor-or-self::server/@" + idMarkup); //$NON-NLS-1$
            String secretMarkup = credential.useApiKey ? "apiKeySecret" : "httpPassword";
            String encryptedstorePassword = node.evaluate("ancestor-or-self::server/@" + secretMarkup); //$NON-NLS-1$
            SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
            semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
            credential.secret = semaphoreManager.getStringAsciiInfo(encryptedstorePassword);
            return credential;
        } catch (Exception e) {
            throw new ExecuteException(e);
        }
    }

    /**
     * Filled by getCredential and read by httpGet.
     */
    protected static class Credential {
        boolean useApiKey;
        String id;
        String secret;
    }

    /**
     * Finds the roles by substring of the def type. A node whose def type contains "type" is the
     * doc; its container is the index, and the index's container is the server. A node containing
     * "index" is the index. Any other node is taken as the server.
     */
    public static void reverse(MdNode node, String data) throws ExecuteException {
		try {
			MdNode doc = (node.getDefType().contains("type")) ? node : null; //$NON-NLS-1$
			MdNode index;
			if (null != doc) {
				index = (MdNode) doc.eContainer();
			} else {
				index = (node.getDefType().contains("index")) ? node : null; //$NON-NLS-1$
			}
			MdNode server;
            if (null != index) {
                server = (MdNode) index.eContainer();
            } else {
                server = node;
            }

            RelevantNodes relevant = new RelevantNodes(doc, index, server, node);
            // The SSL context always comes from the server node, whichever node was selected.
            SSLContext sslContext = getSslContext(server);

			List<MdNode> nodes = getReversedNodes(relevant, data, sslContext);
			MdNode rootCandidateNode = null;
			// Finding the "New" type
			MdNode newlyReversedNode = null;
			// An empty result makes get(0) throw, which the catch below wraps in ExecuteException.
			rootCandidateNode = nodes.get(0);
			// A selected index is matched against the first reversed node. A selected type is
			// searched for among that node's children by name and def type. Otherwise
			// newlyReversedNode stays null.
			if (rootCandidateNode.getName().equals(node.getName()) && rootCandidateNode.getDefType().equals(node.getDefType()) && "com.torrimex.elasticsearch.index".equals(node.getDefType())) { //$NON-NLS-1$
				newlyReversedNode = rootCandidateNode;
			} else {
				Iterator<MdNode> it = rootCandidateNode.getNode().iterator();
				while(it.hasNext()) {
					MdNode childCandidateNode = it.next();
					if (childCandidateNode.getName().equals(node.getName()) && childCandidateNode.getDefType().equals(node.getDefType()) && "com.torrimex.elasticsearch.type".equals(node.getDefType())) { //$NON-NLS-1$
						newlyReversedNode = childCandidateNode;
						break;
					}
				}
			}
			// Keys are freshly reversed nodes and values are the model nodes they correspond to;
			// the selected node is paired with its reversed counterpart.
			Map<MdNode,MdNode> reverseNodes = new HashMap<>();
			reverseNodes.put(newlyReversedNode,node);
			// From the server node every reversed index is matched among the server's children.
			if (null == index) {
				for (MdNode n : nodes) {
					reverseNodes.put(n, null);
				}
			}

			  // Merges the reversed nodes into the model under server using the ByName matching
			  // strategy; the work happens in reverse().
			  IncrementalReverser ir = new IncrementalReverser(server, reverseNodes,
								Collections.emptyList(), false, null, null,
								IncrementalReverser.DefaulteverseMatchingStrategy.ByName,
								null, true);
			ir.reverse();

		} catch (ExecuteException ee) {
			throw ee;
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}

	/**
	 * The attribute code is the node's def type plus "." plus code, for example
	 * com.torrimex.elasticsearch.index.indexes; values are appended in list order.
	 */
	private static void addUnboudedStringAttribute(MdNode node, String code, List<String> list) {
		// fill a multi-valued attribute
		Attribute attr = MdFactoryHelper.createAttribute(node.getDefType() + "." + code); //$NON-NLS-1$
		node.getAttribute().add(attr);
		attr.getValues().addAll(list);
	}

	/**
	 * Each store is a triple [path, type, password], but SSLContextParameters takes type before
	 * path, hence the index order. An absent store yields nulls. Certificate validation is on only
	 * when the server attribute parses as true, ignoring case; a missing attribute means false.
	 */
	protected static SSLContext getSslContext(MdNode server) throws ExecuteException {
		try {
			// HTTP truststore and keystore
			String[] keyStore = getSingleStore(server, "keystore"); //$NON-NLS-1$
			String[] trustStore = getSingleStore(server, "truststore"); //$NON-NLS-1$
			boolean enableCertificateValidation = Boolean.parseBoolean(server.evaluate("@enableCertificateValidation"));

			SSLContextFactory.SSLContextParameters sslParameters = new SSLContextFactory.SSLContextParameters(null, keyStore[1], keyStore[0], keyStore[2]!=null ? keyStore[2].toCharArray() : null, // key store
																		 trustStore[1], trustStore[0], trustStore[2]!=null ? trustStore[2].toCharArray() : null, // trust store
																		 null, enableCertificateValidation);
			return SSLContextFactory.createSSLContext(sslParameters);
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}

	/**
	 * The store attribute references a store node. Its file path has environment variables
	 * resolved in MdModel mode, and its password is converted through SemaphoreManagerI.
	 */
	private static String[] getSingleStore(MdNode server, String storeName) throws ExecuteException {
		try {

		// HTTP truststore or keystore
		Attribute storeAttribute = server.getAttributeByShortCode(storeName);
		if (null != storeAttribute) {
			MdNode storeNode = (MdNode)storeAttribute.getRef();
			String rawStoreFilepath = storeNode.getAttributeValueByShortCode("filePath"); //$NON-NLS-1$
			String resolvedStoreFilepath = EnvironmentVariableHelper.resolveEnvironmentVariables(rawStoreFilepath, EnvironmentVariableHelper.Mode.MdModel);
			String storeType = storeNode.getAttributeValueByShortCode("type"); //$NON-NLS-1$
			String encryptedstorePassword = storeNode.getAttributeValueByShortCode("password"); //$NON-NLS-1$
			SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
			String clearstorePassword = semaphoreManager.getStringAsciiInfo(encryptedstorePassword);
			return new String [] { resolvedStoreFilepath, storeType, clearstorePassword };

		}
			// No store configured: path, type and password are all null.
			return new String[3];
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}
}
