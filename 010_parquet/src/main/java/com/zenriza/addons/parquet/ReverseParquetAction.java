package com.zenriza.addons.parquet;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;

/**
 * The reverse is a two steps process :
 * <p>
 * First, the Parquet schema is interpreted and converted into a Torrimex schema in memory
 * Then, this schema is merged into the user schema (selected in the job).
 */
public final class ReverseParquetAction implements IExecute {
	
	private final Logger logger = LogManager.getLogger(getClass());
	
	/**
     * Run method
     *
     * @see com.torrimex.md.custom.IExecute#run(java.lang.Object, java.lang.String, java.util.Map)
     */
	@Override	
	public Object run(final Object mdNode, final String configuration, final Map<String, String> params) throws ExecuteException {
		
		printDebug("START parquet reverse");
		// The metadata framework hands the node over as Object, and it is cast here to the
		// selected schema node.
		MdNode rootNode = (MdNode)mdNode;
		
		try {
			String moduleName = rootNode.evaluateXpathExpressionCached("INTERNAL_MODULE", null);
			if (moduleName == null) {
				// Thrown inside the try, so it reaches the caller wrapped in an ExecuteException
				// like every other failure.
				throw new Exception("No module specified");
			}
			String parquetFilePath = rootNode.evaluate(Messages.ReverseParquetAction_1);	
			printDebug("parquet file path:" + parquetFilePath);
			// A blank or whitespace-only path is rejected before any file access is attempted.
			if (parquetFilePath !=null && parquetFilePath.trim().length()>0) {
				MessageType parquetSchema = getSchemaFromParquet(parquetFilePath);				
				reverse(rootNode, parquetSchema);				
			} else {
				throw new RuntimeException(Messages.ReverseParquetAction_3);
			}			
		} catch (Exception e) {
			// The cause is logged before it is wrapped, because the caller only receives the
			// ExecuteException.
			logger.warn("unexpected",e);
			throw new ExecuteException(e);
		}
		
		printDebug("STOP parquet reverse");
		return null;
	}	
	
	/**
	 * retrieve a Parquet schema from a file on disk
	 * 
	 * @param parquetFilePath
	 * @return
	 * @throws IOException
	 */
	private final MessageType getSchemaFromParquet(String parquetFilePath) throws IOException {
		
		// Stays null when the footer or its file metadata is absent, and reverse then does
		// nothing.
		MessageType parquetSchema=null;
		ParquetInputFile localInputFile = new ParquetInputFile(parquetFilePath);
		
		ParquetFileReader parquetFileReader=null;
		ParquetReadOptions parquetReadOptions = ParquetReadOptions.builder().build();
		try {
			parquetFileReader = ParquetFileReader.open(localInputFile,parquetReadOptions);
			ParquetMetadata metadata = parquetFileReader.getFooter();
			if (metadata!=null) {
				FileMetaData fileMetaData = metadata.getFileMetaData();
				if (fileMetaData!=null) {
					parquetSchema = fileMetaData.getSchema();
				}
			}
		} catch(Exception e) {
			// Any failure while opening or reading the footer surfaces as an IOException carrying
			// the original cause.
			throw new IOException(e);
		} finally {
			// The reader is closed even on failure, but it is null when open itself failed, so it
			// is checked first.
			if (parquetFileReader!=null) {
				parquetFileReader.close();
			}
		}
		return parquetSchema;
	}
	/**
	 * reverse parquet schema into a torrimex schema
	 * @param originalSchemaNode
	 * @param parquetSchemaType
	 * @throws Exception
	 */
	private final void reverse(MdNode originalSchemaNode, MessageType parquetSchemaType) throws Exception { 
		
		if (originalSchemaNode!=null && parquetSchemaType!=null) {		
	
			//create root schema node
			MdNode newSchemaNode = originalSchemaNode.copy(1);			
			// The copy is given the original's container so the visitor and the merge see it
			// inside the same parent.
			MdNode parquetNode = (MdNode)originalSchemaNode.eContainer();
			newSchemaNode.setSubstituteContainer(parquetNode);
				
		
			//convert into torrimex DBSchema
			ParquetTypeVisitor visitor = new ParquetTypeVisitor(newSchemaNode,originalSchemaNode);
			parquetSchemaType.accept(visitor);
			
			//merge into the original schema
			Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
			// Pairs the in-memory reversed schema with the user schema it should be merged into.
			reversedMap.put(newSchemaNode, originalSchemaNode);
			
			// Matching is by name, so an existing element whose name matches the reversed one is
			// updated rather than added again.
			IncrementalReverser  ir = new IncrementalReverser(parquetNode, reversedMap, Collections.EMPTY_LIST, false, null,null,IncrementalReverser.DefaulteverseMatchingStrategy.ByName,null, true);
			ir.reverse();
		}
	}
	
	protected final void printDebug(final String string)
	{
		logger.debug(string);
	}	
}
