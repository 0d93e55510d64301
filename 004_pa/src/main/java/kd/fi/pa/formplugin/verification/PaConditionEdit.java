/*
 * Condition editor plugin that either passes its form events to a pluggable proxy or falls back to
 * the base condition editor, and adds a text search over the field tree. initialize builds the
 * proxy by reflection from the class named in the PROXY_CLASS parameter and keeps a second
 * reference to it in iproxyCopy. When iproxy is set, each delegating handler sends the event to
 * it. When iproxy is null, the handler first restores it from the copy and then runs the base
 * behavior, so clearing the proxy affects one event only. The search listener filters the tree
 * parsed from the treenodes parameter by node text and an optional extra predicate, then rebuilds
 * the tv_fields control.
 */
package kd.fi.pa.formplugin.verification;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.fi.pa.common.util.EntityTreeUtil;

/**
 * @Description 条件编辑器插件
 */
public class PaConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {

    /**
     * Key of the custom form parameter whose string value must be the fully qualified name of the
     * proxy class that initialize loads.
     */
    public static final String PROXY_CLASS = "PROXY_CLASS";

    /**
     * 委托接口帮助器
     */
    IPaConditionEditProxy iproxy;

    /**
     * Holds the proxy created in initialize and is never reassigned afterwards, so every handler
     * can put it back into iproxy after iproxy has been cleared, for example through
     * setIproxy(null).
     */
    IPaConditionEditProxy iproxyCopy;


    /**
     * 查询拓展校验函数
     */
    BiFunction<TreeNode, String, Boolean> searchExtraJudge;

    /**
     * The predicate receives the node and the lowercased, trimmed search text. Returning false
     * stops a node from matching on its own text, but a node is still kept when one of its
     * descendants matches.
     */
    public void setSearchExtraJudge(BiFunction<TreeNode, String, Boolean> searchExtraJudge) {
        this.searchExtraJudge = searchExtraJudge;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A set proxy takes over the whole event. Otherwise the saved proxy is restored first, so
        // the base behavior runs for this one call only.
        if (iproxy != null) {
            iproxy.afterCreateNewData(e);
        } else {
            iproxy = iproxyCopy;
            super.afterCreateNewData(e);
            // The entitynumber parameter is optional. When it is blank, the filter grid's entity
            // is left as the base handling set it.
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            if(StringUtils.isNotBlank(entityNumber)){
                FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
                filterGrid.setEntityNumber(entityNumber);//设置实体
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initialize() {
        // Only a String value triggers loading. Any other value, or none, leaves iproxy null
        // unless setIproxy supplies one, and events then go to the base class.
        Object proxyClass = this.getView().getFormShowParameter().getCustomParam(PROXY_CLASS);
        if (proxyClass instanceof String) {
            try {
                @SuppressWarnings("rawtypes")
                Class<? extends IPaConditionEditProxy> aClass = (Class<? extends IPaConditionEditProxy>) Class.forName((String) proxyClass);
                // The cast above is unchecked, so this test is what keeps a class of another type
                // out. A class that fails the test is ignored without any error.
                if (IPaConditionEditProxy.class.isAssignableFrom(aClass)) {
                    // The proxy must declare a public constructor taking this plugin, because
                    // getConstructor finds public constructors only. The proxies shown keep the
                    // plugin to reach the view.
                    Constructor<? extends IPaConditionEditProxy> constructor = aClass.getConstructor(PaConditionEdit.class);
                    iproxy = constructor.newInstance(this);
                    iproxyCopy = iproxy;
                }
            } catch (ClassNotFoundException e) {
                // Each reflection failure is rethrown as a business exception with a localized
                // message, so it reaches the user instead of leaving the editor without its proxy.
                throw new KDBizException(
                        ResManager.loadKDString("参数“PROXY_CLASS”需为继承“IPaConditionEditProxy”的代理类全类名。",
                                "PaConditionEdit_0", "fi-pa-formplugin", new Object[0]));
            } catch (NoSuchMethodException e) {
                throw new KDBizException(
                        ResManager.loadKDString("代理类需提供入参“PaConditionEdit”构造方法。",
                                "PaConditionEdit_1", "fi-pa-formplugin", new Object[0]));
            } catch (Exception e) {
                // Covers the remaining construction failures, such as an abstract class, an
                // inaccessible constructor or a constructor that throws.
                throw new KDBizException(
                        ResManager.loadKDString("代理类构造异常",
                                "PaConditionEdit_2", "fi-pa-formplugin", new Object[0]));
            }
        }
        // The proxy is initialized before the base class, so it cannot rely on anything
        // super.initialize prepares.
        if (iproxy != null) {
            iproxy.initialize();
        }
        super.initialize();
    }

    @Override
    public void click(EventObject evt) {
        if (iproxy != null) {
            iproxy.click(evt);
        } else {
            iproxy = iproxyCopy;
            // Exceptions from the base click handling are shown as an error notification rather
            // than propagated.
            try {
                super.click(evt);
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * 树节点点击处理
     */
    public void treeNodeClick(TreeNodeEvent e) {
        if (iproxy != null) {
            iproxy.treeNodeClick(e);
        } else {
            iproxy = iproxyCopy;
            // The node id itself is the text inserted into the fexpression field.
            String nodeId = e.getNodeId().toString();

            // 非字段节点不插入表达式
            String nonFdStr = (String) this.getView().getFormShowParameter().getCustomParam("nonFields");
            if(StringUtils.isNotBlank(nonFdStr)){
                // nonFields is a JSON array of node ids; clicking one of those nodes inserts
                // nothing. Without the parameter, every clicked node is inserted.
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                if(!nonSet.contains(nodeId)){
                    FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
                }
            }
            else{
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeId);
            }
        }
    }

    /**
     * Setting null makes the next delegating handler run the base behavior once and then restore
     * the proxy created in initialize.
     */
    public void setIproxy(IPaConditionEditProxy iproxy) {
        this.iproxy = iproxy;
    }

    public IPaConditionEditProxy getIproxy() {
        return iproxy;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        // Without a proxy, F7 selection in the filter grid proceeds unchanged. Unlike the other
        // handlers, this one has no base fallback and does not restore iproxyCopy.
        if(iproxy==null) {
            return;
        }
        iproxy.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        // The plugin registers itself for the grid's F7 events so that beforeF7Select can forward
        // them to the proxy.
        filterGrid.addBeforeF7SelectListener(this);
        final Search se = this.getControl("searchap");
        se.addEnterListener(searchEvent -> {
            // The emptiness check runs on the raw text. A whitespace-only entry trims to an empty
            // string, which every node text contains, so unless the extra judge rejects nodes, the
            // whole tree is listed expanded.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(searchEvent.getText())) {
                searchTreeNode(searchEvent.getText().toLowerCase().trim());
            } else {
                // An empty entry restores the full tree from the treenodes parameter.
                rebuildTree(null);
            }
        });

    }

    private void searchTreeNode(String text) {
        // Each search starts from the serialized tree in the treenodes parameter, not from what
        // the control currently shows.
        String treeNodeString = (String) getView().getFormShowParameter().getCustomParams().get("treenodes");
        TreeNode node = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        List<TreeNode> treeNodes = new ArrayList<>(16);
        boolean hasNode = getTreeNodeListByText(node, treeNodes, text);
        TreeView mTree = this.getControl("tv_fields");
        // The tree is cleared even when nothing matches, so the no-results tip appears over an
        // empty tree.
        mTree.deleteAllNodes();
        if (hasNode) {
            // The flat list of copies, linked only by parent ids, is handed to EntityTreeUtil to
            // rebuild a single root node.
            TreeNode treeNode = EntityTreeUtil.buildBillTree(treeNodes);
            mTree.addNode(treeNode);
            // Collected nodes that carry children and are not yet expanded are marked open and
            // expanded in the control, so the matches are visible.
            treeNodes.forEach(nod -> {
                List<TreeNode> children = nod.getChildren();
                if (children != null && children.size() > 0 && !nod.isExpend()) {
                    nod.setIsOpened(true);
                    mTree.expand(nod.getId());
                }
            });

        } else {
            this.getView().showTipNotification(ResManager.loadKDString( "查无结果。",
                    "PaConditionEdit_3", "fi-pa-formplugin", new Object[0]));
        }
    }

    private void rebuildTree(TreeNode treeNode) {
        // This class only calls it with null, which reloads the original tree from the treenodes
        // parameter.
        if (treeNode == null) {
            String treeNodeString = (String) getView().getFormShowParameter().getCustomParams().get("treenodes");
            treeNode = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        }
        TreeView mTree = this.getControl("tv_fields");
        mTree.deleteAllNodes();
        mTree.addNode(treeNode);
    }

    /**
     * Walks the tree depth first and reports whether the node or any descendant matches. Children
     * are visited before their parent, so descendants land in the list first. Example: with Root >
     * Order > Amount and the text amo, Amount matches by text, Order and Root are kept as its
     * ancestors, and the list ends as Amount, Order, Root.
     */
    private boolean getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        boolean extraJudge = true;
        if (searchExtraJudge != null) {
            extraJudge = searchExtraJudge.apply(node, text);
        }
        boolean sftj = false;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                boolean hasChild = getTreeNodeListByText(child, treeNodes, text);
                sftj = sftj || hasChild;
            }
        }
        // A node with a matching descendant is always kept. A node without one must pass both the
        // case-insensitive text test and the extra judge.
        if (!sftj) {
            if (!node.getText().toLowerCase().contains(text.toLowerCase()) || !extraJudge) {
                return false;
            }
        }
        // A childless copy that keeps the parent id is added, so the rebuilt tree holds only the
        // matched paths.
        treeNodes.add(new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData()));
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        if (iproxy != null) {
            iproxy.afterBindData(e);
        } else {
            iproxy = iproxyCopy;
            try {
                super.afterBindData(e);
            } catch (Exception ex) {
                // As in click, errors from the base binding become an error notification.
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    protected String tranExpression(String expression) {
        // The proxy fully replaces the base translation of the expression. Otherwise the saved
        // proxy is restored and the base result is returned.
        String tranExpressionReturnData = "";
        if (iproxy != null) {
            tranExpressionReturnData = iproxy.tranExpression(expression);
        } else {
            iproxy = iproxyCopy;
            tranExpressionReturnData = super.tranExpression(expression);
        }
        return tranExpressionReturnData;
    }
}
