/*
 * Sends an Elasticsearch _search request built from a model node and merges the returned hits and
 * aggregations back into that node. run casts its input to MdNode and calls reverse. reverse takes
 * an SSL context from the node's container and calls getReversedNodes, which builds the URL,
 * headers and JSON body, posts the request and turns the JSON response into nodes. reverse then
 * detaches those nodes and gives them to IncrementalReverser, which matches them by name against
 * the node's existing children.
 */
package com.zenriza.addons.elasticsearch.action;

import com.zenriza.addons.elasticsearch.Messages;
import com.zenriza.addons.json.JSONReverser;
import com.zenriza.runtime.json.JsonUtils;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReverseSearchAction  implements IExecute {

	private static final Logger logger = LogManager.getLogger(ReverseSearchAction.class);


	@Override
	public Object run(final Object object, final String configuration, final Map<String, String> parameters) throws ExecuteException {

		final MdNode node = (MdNode) object;
		// Mode 0 with no data; the action returns nothing useful, so null is returned.
		reverse(node, 0);

		return null;
	}

	
	public static void reverse(MdNode node, int mode) throws ExecuteException {
		reverse(node, mode, null);
	}

	public static List<MdNode> getReversedNodes(MdNode currentNode, int mode, String data, SSLContext sslContext)  throws ExecuteException{
        try{

            // httpUrl comes from the nearest ancestor (or the node itself) that defines it, while
            // indexes and query must sit on this node.
            final String urlStr = currentNode.<String>evaluate("ancestor-or-self::*/@httpUrl");
            final String index = currentNode.<String>evaluate("@indexes");
            final String query =  currentNode.<String>evaluate("@query");
            
            List<MdNode> valueNodes = null;

            if(urlStr != null && !urlStr.isEmpty()) {
                // Only children named value take part, except the one whose name attribute is
                // response.
                valueNodes = currentNode.evaluateMdSet("*[name()='value' and @name!='response']");
                // Paging is taken from the enclosing server element, e.g. reverseSize 20 and
                // reverseFrom 40 give url/idx/_search?size=20&from=40, and reverseFrom alone gives
                // url/idx/_search?from=40.
                String strUrl = urlStr + "/" + index + "/_search";
                String reverseSize = currentNode.evaluate("ancestor-or-self::server/@reverseSize");
                if(reverseSize != null && !reverseSize.isEmpty()) {
                    strUrl += "?size=" + reverseSize; 
                };
                String reverseFrom = currentNode.evaluate("ancestor-or-self::server/@reverseFrom");
                if(reverseFrom != null && !reverseFrom.isEmpty()) {
                    if(reverseSize != null && !reverseSize.isEmpty()) {
                        strUrl += "&";  
                    } else {
                        strUrl += "?";
                    }
                    strUrl += "from="+reverseFrom; 
                };

                final ReverseDocAction.Credential credential = ReverseDocAction.getCredential(currentNode);

                final Map<String,Object> headers = new HashMap<String,Object>();
                Credentials credentials = null;

				// With an API key, id:secret is base64-encoded into an ApiKey Authorization header
				// and no client credentials are set; otherwise id and secret become basic-auth
				// credentials for the client.
				if(credential.useApiKey) {
					String encoded = DatatypeConverter.printBase64Binary( (credential.id + ":" + credential.secret).getBytes());
					headers.put("Authorization", "ApiKey " + encoded);
				} else {
					credentials =  ApacheHttpClient.createBasicAuthCredentials(credential.id, credential.secret.toCharArray());
				}
                headers.put("Content-Type", ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8));
                ApacheHttpClient client = ApacheHttpClient.build(new ApacheHttpClient.SslConfig(sslContext));
    			
    			Map<String,String> inputParams =new HashMap<String,String>();
				
    			// Values without @reverseValue are skipped. String values are quoted with
    			// backslashes and quotes escaped, so a"b becomes "a\"b"; other types go in
    			// unquoted and must already be valid JSON.
    			for(MdNode valueNode : valueNodes) {
    				String val = valueNode.<String>evaluate("@reverseValue");
    				if(val==null) continue;
    				String _type = valueNode.<String>evaluate("@type");
    				if(_type!=null && _type.equals("string")) {
        				inputParams.put(valueNode.getName(), "\""+val.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
    					
    				} else { 
        				inputParams.put(valueNode.getName(), val);
    				}

    			}
    			ByteArrayOutputStream os = new ByteArrayOutputStream();
    			// The query template goes through a JSON-to-XML conversion with the value
    			// parameters and then back to JSON, and the result becomes the request body.
    			JsonUtils.convertJsonToXml(new ByteArrayInputStream(query.getBytes( StandardCharsets.UTF_8.name())), os, 
    					StandardCharsets.UTF_8.name(), StandardCharsets.UTF_8.name(),  false, inputParams);
    			ByteArrayOutputStream os2 = new ByteArrayOutputStream();
    			JsonUtils.convertXmlToJson(new ByteArrayInputStream(os.toByteArray()), os2,   StandardCharsets.UTF_8.name(), StandardCharsets.UTF_8.name()) ;

                final String body = new String(os2.toByteArray(), StandardCharsets.UTF_8);         

                HttpClientResponseHandler<List<MdNode>> handler = (r) -> {
                	final List<MdNode> nodes = new ArrayList<MdNode>();
                	
    				JSONReverser jsonR = new JSONReverser();
					jsonR.setParentNode(currentNode);
					// UTF-8 is used when the response has no content type or it cannot be parsed;
					// parse failures are only logged at debug level.
					String charsetAsString = StandardCharsets.UTF_8.name();
					try {
						String contentType = r.getEntity().getContentType();

				        Charset charset = ContentType.parseLenient(contentType).getCharset();

						if(charset != null) {
 	                		charsetAsString = charset.name();                    			
	        			}
				    } catch (Exception e1) {
				        logger.debug("Cannot parse content type",e1);
				    }			        			
        			
                
    				try {
						MdNode n = jsonR.reverse(r.getEntity().getContent(), charsetAsString);
						
						// Reads hits.hits. Each element is renamed hit, its _source field becomes
						// document, and any other leading underscore is dropped, e.g. _id becomes
						// id.
						MdNode hits = n.<MdNode>getNodeByName("com.torrimex.json.object", "hits");
						if(hits != null) {
							hits = hits.<MdNode>getNodeByName("com.torrimex.json.array","hits"); 
							if(hits!=null && !hits.getNode().isEmpty()) {
								for(MdNode hit : hits.getNode()) {
									hit.setName("hit");
									for(MdNode hitField : hit.getNode()) {
										if(hitField.getName().equals("_source")) {
											hitField.setName("document");
										}
										if(hitField.getName().startsWith("_")) {
											hitField.setName(hitField.getName().substring(1));
										}
									}
								}
								// The hits array is returned only when it has at least one
								// element.
								nodes.add(hits);
							}
						}
						// Add aggs
						MdNode aggregations = n.<MdNode>getNodeByName("com.torrimex.json.object", "aggregations");
						if(aggregations != null) {
							nodes.add(aggregations);
						}
						// A top-level aggs object is renamed aggregations, so a response with both
						// keys yields two nodes named aggregations.
						MdNode aggs = n.<MdNode>getNodeByName("com.torrimex.json.object", "aggs");
						if(aggs != null) {
							aggs.setName("aggregations");
							nodes.add(aggs);
						}
	                	return nodes;
	                    				
					} catch (Exception e1) {
	                    // Wrapped unchecked so it can leave the handler; the outer catch turns it
	                    // into an ExecuteException.
	                    throw new RuntimeException(e1);
					}   	
                };
        		// The authentication flag is set only when basic credentials were created.
        		return client.post(strUrl, body, headers, credentials, (credentials != null), handler);
			} else {
                // Without an httpUrl no request is made.
                throw new ExecuteException(Messages.ReverseSearchAction_4);
            }

        } catch (ExecuteException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecuteException(e);
        }	
	}

	public static void reverse(MdNode node, int mode, String data)  throws ExecuteException{

        try{
            // The node's container is cast to MdNode and used as the server that provides the SSL
            // settings.
            final MdNode server = (MdNode)node.eContainer();
        	List<MdNode> nodes = getReversedNodes(node, mode, data, ReverseDocAction.getSslContext(server));  
            Map<MdNode,MdNode> reverseNodes = new HashMap<MdNode,MdNode>();
                
            // Iterates a copy, because the loop removes each node from its parsed parent. Each
            // result is paired with the node's existing child of the same definition type and
            // name, which may be null.
            for(MdNode n: new ArrayList<MdNode>(nodes)) {
            	reverseNodes.put(n, node.<MdNode>getNodeByName(n.getDefType(), n.getName()));
                n.setSubstituteContainer(node);
                if(n.eContainer() instanceof MdNode) {
                	((MdNode)n.eContainer()).getNode().remove(n);
                }
            }
            
            // Children are matched by name when the reversed nodes are merged into the node.
            IncrementalReverser ir = new IncrementalReverser(node, reverseNodes, Collections.EMPTY_LIST,false,null,null,IncrementalReverser.DefaulteverseMatchingStrategy.ByName,null, true);
            ir.reverse();

            return;

        } catch (ExecuteException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecuteException(e);
        }

    }

 }
