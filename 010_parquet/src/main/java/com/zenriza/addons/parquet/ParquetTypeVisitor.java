/*
 * Rebuilds a Parquet schema as a tree of MdNode objects. visit(MessageType) starts the walk on the
 * given root node. addFields then walks each group's fields in order, recursing through the
 * Parquet accept calls back into the visit methods. The deque torrimexNodes is shared state: its
 * last entry is the node that new children attach to and that primitive and decimal visits write
 * onto, so each push in addFields is matched by a pop. Logical type annotations hand their display
 * name through a second deque. Type names and logical type names are both resolved as references
 * by XPath from the original schema node's product ancestor.
 */
package com.zenriza.addons.parquet;

import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.LogicalTypeAnnotation.LogicalTypeAnnotationVisitor;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Type.ID;
import org.apache.parquet.schema.Type.Repetition;
import org.apache.parquet.schema.TypeVisitor;

public final class ParquetTypeVisitor implements TypeVisitor, LogicalTypeAnnotationVisitor<Object> {
    
    /**
     * Stack of target nodes. The last entry is the current parent, or the unnamed field node that
     * addFields pushed for a primitive field.
     */
    private final Deque<MdNode> torrimexNodes = new ArrayDeque<MdNode>();
    /**
     * One-slot handoff: a logical annotation visit pushes its display name, and addLogicalType
     * pops it right after the accept call.
     */
    private final Deque<String> torrimexLogicalNodeNames = new ArrayDeque<String>();
    /**
     * Root that receives the schema-level attributes and top-level fields. This class writes into
     * it and never creates it.
     */
    private final MdNode newSchemaNode;
    /**
     * Set by the map key value annotation and read by addFields for the next field, which then
     * gets a wrapper node. It is cleared once that field is done.
     */
    private boolean createNewNode;
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Used only as the XPath context for finding the type and logicalType nodes that references
     * point to.
     */
    private final MdNode originalSchemaNode;
    
    /**
     * newSchemaNode is where output goes; originalSchemaNode must sit under a product element
     * holding the type and logicalType definitions.
     */
    public ParquetTypeVisitor(MdNode newSchemaNode, MdNode originalSchemaNode) {
        this.newSchemaNode = newSchemaNode;
        this.originalSchemaNode = originalSchemaNode;
    }

    /**
     * Shared by the message and group visits. It picks or creates the target node, sets its type,
     * logical type and attributes, then recurses into its fields. A null group does nothing.
     */
    private final void reverseGroupType(GroupType groupType, String torrimexNodeType, boolean isSchemaNode) {
        if(groupType != null) {
            String name = groupType.getName();
            LogicalTypeAnnotation logicalType = groupType.getLogicalTypeAnnotation();
            boolean primitive = groupType.isPrimitive();
            Repetition repetition = groupType.getRepetition();
            ID id = groupType.getId();
            
            String debugMessage = new StringBuilder("GroupType")
                    .append("\tname:").append(name)
                    .append("\tlogicalType:").append(logicalType)
                    .append("\tprimitive:")
                    .append("\trepetition:").append(repetition)
                    .append("\tid:").append(id)
                    .toString();
            logger.debug(debugMessage);

            MdNode currentTorrimexNode;
            // The schema root is written in place rather than created: on a fresh visitor
            // torrimexNodes is empty, and creating a node calls getLast on it.
            if(isSchemaNode) {
                currentTorrimexNode = newSchemaNode;
            } else {
                currentTorrimexNode = createNamedTorrimexNode(name, torrimexNodeType);
            }
            
            // Non-primitive groups are given a type reference to the type named "Group".
            if(primitive) {
                PrimitiveType primitiveType = groupType.asPrimitiveType();                
                addPrimitiveType(currentTorrimexNode, primitiveType);
            } else {
                try{
                    addPrimitiveType(currentTorrimexNode, "Group");
                } catch(XPathExpressionException e) {
                    logger.warn("unexpected", e); //$NON-NLS-1$
                }
                
            }
            // The logical type is resolved before addFields. That way the name popped belongs to
            // this group, and a map key value annotation has already set createNewNode when the
            // children are walked.
            try {
                addLogicalType(currentTorrimexNode, logicalType);                
            } catch(XPathExpressionException e) {
                logger.warn("unexpected", e); //$NON-NLS-1$
            }            
            // Each set step is in its own call after the try blocks, so a failed XPath lookup
            // above only logs a warning and these attributes are still written.
            addPhysicalName(currentTorrimexNode, name);
            addRepetition(currentTorrimexNode, repetition);
            addId(currentTorrimexNode, id);

            // Recursion point: each child field comes back through accept into visit(GroupType) or
            // visit(PrimitiveType) with this node on top of torrimexNodes.
            List<Type> fields = groupType.getFields();
            try {
                addFields(currentTorrimexNode, fields);                
            } catch(XPathExpressionException e) {
                logger.warn("unexpected", e); //$NON-NLS-1$
            }
        }
    }
    
    @Override
    public final void visit(GroupType groupType) {
        logger.debug("GroupType"); //$NON-NLS-1$
        // Groups get a named node created under the top of torrimexNodes, unlike primitive fields,
        // whose node addFields pushes in advance.
        reverseGroupType(groupType, "com.torrimex.parquet.field", false); //$NON-NLS-1$
    }

    @Override
    public final void visit(MessageType messageType) {
        logger.debug(Messages.ParquetTypeVisitor_8); //$NON-NLS-1$
        reverseGroupType(messageType, "com.torrimex.parquet.schema", true); //$NON-NLS-1$
    }

    /**
     * Writes onto the node at the top of torrimexNodes, which addFields pushed for this field. The
     * node is created unnamed, so the name is set here.
     */
    @Override
    public final void visit(PrimitiveType primitiveType) {
        // Maps the physical type to a display name, then looks that name up as a type definition.
        // For example, INT32 becomes "Integer 32-bits". Any other type name throws a
        // RuntimeException.
        if(primitiveType != null) {
            String name = primitiveType.getName();
            int physicalLength = primitiveType.getTypeLength();
            PrimitiveTypeName primitiveTypeName = primitiveType.getPrimitiveTypeName();
            LogicalTypeAnnotation logicalType = primitiveType.getLogicalTypeAnnotation();
            Repetition repetition = primitiveType.getRepetition();
            ID id = primitiveType.getId();
            
            String debugMesagge = new StringBuilder("PrimitiveType")
                    .append("\tname:").append(name)
                    .append("\tphysicalLength:").append(physicalLength)
                    .append("\tprimitiveTypeName:").append(primitiveTypeName)
                    .append("\tlogicalType:").append(logicalType)
                    .append("\trepetition:").append(repetition)
                    .append("\tid:").append(id)
                    .toString();
            logger.debug(debugMesagge);
            
            String parquetPrimitiveTypeName; 
            switch(primitiveTypeName) {
                case BINARY: {
                    parquetPrimitiveTypeName = "Binary"; //$NON-NLS-1$
                }
                break;
                case BOOLEAN: {
                    parquetPrimitiveTypeName = "Boolean"; //$NON-NLS-1$
                }
                break;
                case DOUBLE: {
                    parquetPrimitiveTypeName = "Double"; //$NON-NLS-1$
                }
                break;
                case FIXED_LEN_BYTE_ARRAY: {
                    parquetPrimitiveTypeName = "Fixed Length Byte Array"; //$NON-NLS-1$
                }
                break;
                case FLOAT: {
                    parquetPrimitiveTypeName = "Float"; //$NON-NLS-1$
                }
                break;
                case INT32: {
                    parquetPrimitiveTypeName = "Integer 32-bits"; //$NON-NLS-1$
                }
                break;
                case INT64: {
                    parquetPrimitiveTypeName = "Integer 64-bits"; //$NON-NLS-1$
                }
                break;
                case INT96: {
                    parquetPrimitiveTypeName = "Integer 96-bits"; //$NON-NLS-1$
                }
                break;
                default: {
                    throw new RuntimeException(Messages.ParquetTypeVisitor_0 + primitiveTypeName);
                }
            }
            
            // This is the unnamed node addFields pushed just before calling accept for this field.
            MdNode torrimexFieldNode = torrimexNodes.getLast();
            // Both lookups share one try, so an XPath failure on the type lookup also skips the
            // logical type.
            try {
                addPrimitiveType(torrimexFieldNode, parquetPrimitiveTypeName);
                addLogicalType(torrimexFieldNode, logicalType);
            } catch(XPathExpressionException e) {
                logger.warn("unexpected", e); //$NON-NLS-1$
            }
            torrimexFieldNode.setName(name);
            addPhysicalName(torrimexFieldNode, name);
            addPhysicalLength(torrimexFieldNode, physicalLength);
            addRepetition(torrimexFieldNode, repetition);
            addId(torrimexFieldNode, id);
        }
    }

    /**
     * Each annotation visit pushes exactly one name for addLogicalType to pop. The Optional
     * returned is the interface default, and addLogicalType ignores it.
     */
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.BsonLogicalTypeAnnotation bsonLogicalType) {
        logger.debug("BsonLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Bson");
        return LogicalTypeAnnotationVisitor.super.visit(bsonLogicalType);
    }

    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.DateLogicalTypeAnnotation dateLogicalType) {
        logger.debug("DateLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Date");        
        return LogicalTypeAnnotationVisitor.super.visit(dateLogicalType);
    }

    /**
     * Besides pushing "Decimal", it stores precision and scale on the top of torrimexNodes. For a
     * primitive field that is the node pushed by addFields.
     */
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimalLogicalType) {
        if(decimalLogicalType != null) {
            int precision = decimalLogicalType.getPrecision();
            int scale = decimalLogicalType.getScale();
            String debugMessage = new StringBuilder("DecimalLogicalTypeAnnotation")
                    .append("\tprecision:").append(precision)
                    .append("\tscale:").append(scale)
                    .toString();
            logger.debug(debugMessage);
            
            //TODO couvrir si le noeud est null
            MdNode torrimexFieldNode = torrimexNodes.getLast();
            // Precision is stored as "length". For example, precision 10 and scale 2 give length
            // "10" and scale "2".
            addLength(torrimexFieldNode, precision);
            addScale(torrimexFieldNode, scale);
            
            torrimexLogicalNodeNames.add("Decimal");
        }
        return LogicalTypeAnnotationVisitor.super.visit(decimalLogicalType);        
    }

    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.EnumLogicalTypeAnnotation enumLogicalType) {
        logger.debug("EnumLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Enum"); //$NON-NLS-1$
        return LogicalTypeAnnotationVisitor.super.visit(enumLogicalType);
    }

    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.IntervalLogicalTypeAnnotation intervalLogicalType) {
        logger.debug("IntervalLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Interval");
        return LogicalTypeAnnotationVisitor.super.visit(intervalLogicalType);
    }

    /**
     * The name is built from the sign and the bit width and must match a logicalType name in the
     * original schema.
     */
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.IntLogicalTypeAnnotation intLogicalType) {
        if(intLogicalType != null) {
            int bitWidth = intLogicalType.getBitWidth();
            boolean signed = intLogicalType.isSigned();
            String debugMessage = new StringBuilder("IntLogicalTypeAnnotation")
                    .append("\tbitWidth:").append(bitWidth)
                    .append("\tsigned:").append(signed)
                .toString();
            logger.debug(debugMessage); 
            
            // For example, signed with width 32 gives "Signed Integer 32-bits", and unsigned with
            // width 8 gives "Unsigned Integer 8-bits".
            String logicalTypeName = new StringBuilder(signed ? "S" : "Uns").append("igned ").append("Integer ").append(bitWidth).append("-bits").toString();
            torrimexLogicalNodeNames.add(logicalTypeName);
        }
        return LogicalTypeAnnotationVisitor.super.visit(intLogicalType);
    }

    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.JsonLogicalTypeAnnotation jsonLogicalType) {
        logger.debug("JsonLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Json");
        return LogicalTypeAnnotationVisitor.super.visit(jsonLogicalType);
    }    
    

    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.ListLogicalTypeAnnotation listLogicalType) {
        logger.debug("ListLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("List"); //$NON-NLS-1$
        return LogicalTypeAnnotationVisitor.super.visit(listLogicalType);
    }

    /**
     * Besides the name, it sets createNewNode, so the first field of this group gets its own
     * wrapper node even when that field is a group.
     */
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.MapKeyValueTypeAnnotation mapKeyValueLogicalType) {
        logger.debug("MapKeyValueTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Map Key Value"); //$NON-NLS-1$
        this.createNewNode = true;
        return LogicalTypeAnnotationVisitor.super.visit(mapKeyValueLogicalType);
    }

    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.MapLogicalTypeAnnotation mapLogicalType) {
        logger.debug("MapLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("Map"); //$NON-NLS-1$
        return LogicalTypeAnnotationVisitor.super.visit(mapLogicalType);
    }

    
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.StringLogicalTypeAnnotation stringLogicalType) {
        logger.debug("StringLogicalTypeAnnotation"); //$NON-NLS-1$
        torrimexLogicalNodeNames.add("String"); //$NON-NLS-1$
        return LogicalTypeAnnotationVisitor.super.visit(stringLogicalType);
    }

    /**
     * The name is "Time" followed by the unit suffix. For example, MILLIS adjusted to UTC gives
     * "Time with Millisecond precision (UTC)".
     */
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.TimeLogicalTypeAnnotation timeLogicalType) {
        if(timeLogicalType != null) {
            LogicalTypeAnnotation.TimeUnit unit = timeLogicalType.getUnit();
            boolean adjustedToUTC = timeLogicalType.isAdjustedToUTC();
            String debugMessage = new StringBuilder("TimeLogicalTypeAnnotation")
                    .append("\tunit:").append(unit)
                    .append("\tadjustedToUTC:").append(adjustedToUTC)
                    .toString();
            logger.debug(debugMessage);            
            String timeUnit = getTimeUnit(unit, adjustedToUTC);
            String logicalTypeName = new StringBuilder("Time").append(timeUnit).toString();
            torrimexLogicalNodeNames.add(logicalTypeName);
        }
        return LogicalTypeAnnotationVisitor.super.visit(timeLogicalType);
    }

    /**
     * The name is "Timestamp" followed by the unit suffix. For example, NANOS not adjusted to UTC
     * gives "Timestamp with Nanosecond precision".
     */
    @Override
    public final Optional<Object> visit(LogicalTypeAnnotation.TimestampLogicalTypeAnnotation timestampLogicalType) {
        if(timestampLogicalType != null) {
            LogicalTypeAnnotation.TimeUnit unit = timestampLogicalType.getUnit();
            boolean adjustedToUTC = timestampLogicalType.isAdjustedToUTC();
            String debugMessage = new StringBuilder("TimestampLogicalTypeAnnotation")
                    .append("\tunit:").append(unit)
                    .append("\tadjustedToUTC:").append(adjustedToUTC)
                    .toString();
            logger.debug(debugMessage);            
            String timeUnit = getTimeUnit(unit, adjustedToUTC);
            String logicalTypeName = new StringBuilder("Timestamp").append(timeUnit).toString();
            torrimexLogicalNodeNames.add(logicalTypeName);
        }
        return LogicalTypeAnnotationVisitor.super.visit(timestampLogicalType);
    }

    /**
     * Builds the suffix shared by time and timestamp names. For example, MICROS with UTC gives "
     * with Microsecond precision (UTC)". The leading space joins it directly to the prefix.
     */
    private static final String getTimeUnit(LogicalTypeAnnotation.TimeUnit unit, boolean adjustedToUTC) {
        String unitName;
        switch(unit) {
            case MICROS: {
                unitName = "Micro"; //$NON-NLS-1$
            }
            break;
            case MILLIS: {
                unitName = "Milli"; //$NON-NLS-1$
            }
            break;
            case NANOS: {
                unitName = "Nano"; //$NON-NLS-1$
            }
            break;
            default: {
                //cas impossible
                throw new RuntimeException(Messages.ParquetTypeVisitor_1 + unit);
            }
        }
        return new StringBuilder(" with ").append(unitName).append("second precision").append(adjustedToUTC ? " (UTC)" : "").toString();        
    }
    
    /**
     * Used for group fields, which carry their Parquet name right away. Primitive fields get their
     * name later, in visit(PrimitiveType).
     */
    private final MdNode createNamedTorrimexNode(String currentNodeName, String currentNodeType) {
        MdNode torrimexNode = createUnamedTorrimexNode(currentNodeType);
        torrimexNode.setName(currentNodeName);

        return torrimexNode;
    }

    /**
     * Attaches the new node under the current top of torrimexNodes. That makes torrimexNodes the
     * single place that decides parenthood.
     */
    private final MdNode createUnamedTorrimexNode(String currentNodeType) {
        // The node type string is passed straight to the factory, for example
        // "com.torrimex.parquet.field" for fields.
        MdNode torrimexCurrentNode = MdFactoryHelper.createMdNode(currentNodeType);
        MdNode parentTorrimexNode = torrimexNodes.getLast();
        if(parentTorrimexNode != null) {
            parentTorrimexNode.getNode().add(torrimexCurrentNode);
        }
        return torrimexCurrentNode;
    }
    
    /**
     * Pushes the group's node so that children attach under it, then pushes and pops a field node
     * around each field that needs one. The final pop restores the stack to its state before the
     * call.
     */
    private final void addFields(MdNode torrimexNode, List<Type> fields) throws XPathExpressionException {
        // An empty or null field list returns before any push, so there is no pop to balance.
        if(fields == null || fields.size() <= 0) return;
        torrimexNodes.add(torrimexNode);
                
        for (Type field : fields) {
            // A wrapper is also created when createNewNode is set, which covers the first field of
            // a map key value group.
            boolean createSubNode = createNewNode || field.isPrimitive(); //si c'est une feuille on crée une sous-node
            if(createSubNode) { 
                MdNode currentTorrimexNode = createUnamedTorrimexNode("com.torrimex.parquet.field"); //$NON-NLS-1$
                torrimexNodes.add(currentTorrimexNode);                
            }
            if(field != null) {
                field.accept(this);
            }
            // The pop and the reset happen only for fields that pushed a wrapper. A group child
            // consumes no flag and pops nothing here.
            if(createSubNode) {
                torrimexNodes.removeLast();
                createNewNode = false;
            }
        }
        // Pops the group node pushed at the start of this call.
        torrimexNodes.removeLast();        
    }

    /**
     * Does nothing if either argument is null. Otherwise it dispatches the annotation to the
     * matching visit, takes back the name it pushed, and links the node to the logicalType
     * definition with that name.
     */
    private final void addLogicalType(MdNode torrimexNode, LogicalTypeAnnotation logicalType) throws XPathExpressionException {
        MdNode logicalReference = null;
        if(torrimexNode != null && logicalType != null) {
            logicalType.accept(this);
            String logicalTypeName = torrimexLogicalNodeNames.removeLast();
            // For example, a string annotation gives the path
            // ancestor::product/logicalType[@name='String'], evaluated from originalSchemaNode.
            String logicalExpression = "ancestor::product" + "/logicalType[@name='" + logicalTypeName + "']"; //$NON-NLS-1$ //$NON-NLS-2$
            logicalReference = originalSchemaNode.evaluateMdNode(logicalExpression);
            // An unknown name stops the walk with a RuntimeException instead of leaving the
            // reference unset.
            if(logicalReference == null) {
                throw new RuntimeException(String.format(Messages.ParquetTypeVisitor_unkownLogicalType, logicalTypeName));
            }
            torrimexNode.setRefAttribute("logicalType", logicalReference, false); //$NON-NLS-1$
        }
    }

    /**
     * Looks up a type definition by its display name and stores it as the "type" reference. A null
     * node or null name skips the lookup.
     */
    private final void addPrimitiveType(MdNode torrimexNode, String primitiveTypeName) throws XPathExpressionException {
        MdNode primitiveReference = null;
        if(torrimexNode != null && primitiveTypeName != null) {
            // For example, "Double" gives ancestor::product/type[@name='Double']. A missing
            // definition throws a RuntimeException.
            String primitiveExpression = "ancestor::product" + "/type[@name='" + primitiveTypeName + "']"; //$NON-NLS-1$ //$NON-NLS-2$
            primitiveReference = originalSchemaNode.evaluateMdNode(primitiveExpression);
            if(primitiveReference == null) {
                throw new RuntimeException(String.format(Messages.ParquetTypeVisitor_unknownPrimitive, primitiveTypeName));
            }
            torrimexNode.setRefAttribute("type", primitiveReference, false); //$NON-NLS-1$
        }
    }
    
    /**
     * The torrimexNode argument is not used. visit(PrimitiveType) writes onto the top of
     * torrimexNodes instead.
     */
    private final void addPrimitiveType(MdNode torrimexNode, PrimitiveType primitiveType) {
        if(primitiveType != null) {
            primitiveType.accept(this);
        }
    }
    
    /**
     * Stores the enum constant name, such as REQUIRED, OPTIONAL or REPEATED. A null repetition
     * leaves the attribute unset.
     */
    private static final void addRepetition(MdNode torrimexNode, Type.Repetition repetition) {
        if(repetition != null) {
            String repetitionName = repetition.name();
            setAttribute(torrimexNode, "repetition", repetitionName); //$NON-NLS-1$
        }
    }

    /**
     * Stores the field id as text, so id 7 becomes "7". A null id leaves the attribute unset.
     */
    private static final void addId(MdNode torrimexNode, Type.ID id) {
        if(id != null) {
            int idValue = id.intValue();
            setAttribute(torrimexNode, "parquetId", idValue); //$NON-NLS-1$
        }
    }

    /**
     * Written for both groups and primitives, so the Parquet name is kept as an attribute as well
     * as the node name.
     */
    private static final void addPhysicalName(MdNode torrimexNode, String physicalName) {
        setAttribute(torrimexNode, "physicalName", physicalName); //$NON-NLS-1$
    }
    
    /**
     * Only positive lengths are stored, so types that report a length of zero get no
     * physicalLength attribute.
     */
    private static final void addPhysicalLength(MdNode torrimexNode, int physicalLength) {
        if(physicalLength > 0) {
            setAttribute(torrimexNode, "physicalLength", physicalLength); //$NON-NLS-1$
        }
    }
    
    /**
     * The decimal visit passes precision here, so the "length" attribute holds the decimal
     * precision.
     */
    private static final void addLength(MdNode torrimexNode, int precision) {
        setAttribute(torrimexNode, "length", precision); //$NON-NLS-1$
    }
    
    private static final void addScale(MdNode torrimexNode, int scale) {
        setAttribute(torrimexNode, "scale", scale); //$NON-NLS-1$
    }
    
    /**
     * Converts the number to its decimal text, for example 12 to "12", and delegates to the string
     * overload.
     */
    private static final void setAttribute(MdNode node, String name, int value) {
        String stringValue = String.valueOf(value);
        setAttribute(node, name, stringValue);
    }
    
    /**
     * The single place where attributes are set. A null node makes every add helper a no-op.
     */
    private static final void setAttribute(MdNode node, String name, String value) {
        if(node != null) {
            node.setAttribute(name, value, false);
        }
    }
}
