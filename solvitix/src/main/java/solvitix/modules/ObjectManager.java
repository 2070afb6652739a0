/*
 * Runs the object-management module: a type selector cascaded into an object table, beside a
 * tabbed editor with a properties tab and a content tab. Both editors share one ObjectEditContext
 * that holds unsaved modifications. Save, save-all and cancel go through that context, and a
 * listener re-reads its modification state on every selection or modification change to enable or
 * disable those actions. Insert-part actions write into the content editor's text insertion
 * target. Browse requests from the editor, the search window and the relationship tools come back
 * to the object selector. Imports read records from a file into one transaction, which is
 * committed only when every record is consumed without an exception.
 */
package solvitix.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.editor.ObjectContentEditor;
import solvitix.editor.features.BrowseObjectByCode;
import solvitix.gui.GenericComponents;
import solvitix.gui.SmartTabbedPane;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.modules.object.EditorHistoryFeature;
import solvitix.modules.object.FavoriteObjectsFastAccess;
import solvitix.modules.object.ModifiedObjectsFastAccess;
import solvitix.modules.object.ObjectEditContext;
import solvitix.modules.object.ObjectModificationRendering;
import solvitix.modules.object.ObjectPropertiesEditor;
import solvitix.parts.FunctionParts;
import solvitix.parts.MediaParts;
import solvitix.parts.ObjectParts;
import solvitix.parts.PageParts;
import solvitix.parts.TextInsertable;
import solvitix.project.Session;
import solvitix.tools.export.ExportUtils;
import solvitix.tools.export.ObjectExporter;
import solvitix.tools.export.Record;
import solvitix.tools.export.RecordConsumer;
import solvitix.tools.relgraph.ObjectRelationshipTools;
import solvitix.tools.search.ObjectsFinder;
import solvitix.util.DescriptionResolver;
import solvitix.util.FileOperation;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Messages;
import palio.application.util.Navigable;

import torn.delegate.SelectionDelegate;
import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.dynamic.StaticInvocation;
import torn.editor.context.StorageErrorHandler;
import torn.editor.context.StorageException;
import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.JRadioGroup;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.FlatSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;
import torn.util.FileFormatException;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.ValidationException;
import torn.util.VetoException;

/**
 * Module with Navigable; showItem is the entry point other parts of the program use to navigate to
 * an object or media item.
 */
public class ObjectManager extends Module implements Navigable
   {
   /**
    * Chooses the object type. It filters the object table, prefills the new-object form and gives
    * the default type in the import dialog.
    */
   private final Selector objectTypeSelector;
   /**
    * Type selector cascaded into the object table. Its selected item is the current object ID used
    * by save, cancel, export and the relationship tools.
    */
   private final CascadeSelector objectSelector;
   /**
    * Tabbed editor built by createObjectEditor; it forwards start and stop editing to both
    * editors.
    */
   private final Editor objectEditor;
   private final ObjectContentEditor contentEditor;
   private final ObjectPropertiesEditor propertiesEditor;
   
   /**
    * Single source of modification state for both editors, the save and cancel actions, the search
    * window, the relationship tools and the toolbar's modified-objects list.
    */
   private final ObjectEditContext editContext;
   
   public ObjectContentEditor getContentEditor()
      {
      return contentEditor;
      }
      
   /**
    * Passed to the edit context and to the revoke calls. On any storage error both editors stop
    * editing, and the item, content type and exception are not inspected.
    */
   private final StorageErrorHandler storageErrorHandler = new StorageErrorHandler()
      {
      public void handleStorageError(Object itemID,String contentType,StorageException ex)
         {
         contentEditor.stopEditing();
         propertiesEditor.stopEditing();
         }
      };
   
   /**
    * Order matters. The visibleObjects model and the edit context must exist before the selector
    * is built. The content editor needs the selector and the edit context. createObjectEditor adds
    * both editors as tabs. The insert-part actions need the content editor's insertion target.
    * Field initializers such as the other actions and browseRequestHandler run before this body,
    * so they are already set here.
    */
   public ObjectManager(Session context)
      {
      super(context,"OBJECT_MANAGER",Language.getText("objects.module-title"));
      
      objectTypeSelector = context.palio().createTypeSelector();
      
      
      // Starts with an empty query. The same model is handed to the table pane and to the cascade
      // handler in createObjectSelector.
      visibleObjects = new SimpleSetModel(context.palio().context(),Queries.none(context.palio().pool("objects")));
      
      editContext = new ObjectEditContext(context,storageErrorHandler);
      
      objectSelector = createObjectSelector();
      // Exporting the current object is possible only while an item is selected.
      ActionBuilder.enableWhenItemSelected(objectSelector,action_exportCurrentObject);
      
      disposables.add(editContext);
      
      contentEditor = new ObjectContentEditor(context,objectSelector,editContext,
         createDescriptionResolver(),browseRequestHandler);
      disposables.add(contentEditor);
      propertiesEditor = new ObjectPropertiesEditor(context.palio(),editContext);
      disposables.add(propertiesEditor);
      
      objectEditor = createObjectEditor();
      
      // All four insert-part actions write into the same insertion target. The same action
      // instances appear in the editor's part list, the Insert menu and the toolbar.
      TextInsertable textInsertionTarget = contentEditor.textInsertionTarget();
      action_insertFunction = new FunctionParts(context,textInsertionTarget);
      action_insertObject   = new ObjectParts(context,textInsertionTarget);
      action_insertMedia    = new MediaParts(context,textInsertionTarget);
      action_insertPage     = new PageParts(context,textInsertionTarget);
      contentEditor.setInsertPartActions(new Action[]{
         action_insertFunction,action_insertObject,action_insertMedia,action_insertPage
         });
      // The relationship actions that need a current object are likewise tied to the selection.
      // The full graph action is not, because it takes no object.
      ActionBuilder.enableWhenItemSelected(objectSelector,action_showReferencedObjects);
      ActionBuilder.enableWhenItemSelected(objectSelector,action_showRefereeObjects);
      ActionBuilder.enableWhenItemSelected(objectSelector,action_showPartialReferenceGraph);
      
      // Runs after the editors and selector exist, because the updater queries both and registers
      // on both.
      installActionUpdater();
      // These are static setters on ObjectRelationshipTools. Selections made in its windows come
      // back through objectSelectionHandler to this module's selector.
      ObjectRelationshipTools.setModificationInfo(editContext);
      ObjectRelationshipTools.setSelectionDelegate(objectSelectionHandler);
      
      disposables.add(editContext);
      disposables.add(contentEditor);
      disposables.add(propertiesEditor);
      }
      
   
   /**
    * Set model behind the object table. It is declared after the constructor but assigned inside
    * it.
    */
   private final SimpleSetModel visibleObjects;
   
   
   
   /**
    * Assigned in the constructor rather than here, because they need the content editor's
    * insertion target.
    */
   private final FunctionParts action_insertFunction;
   private final ObjectParts action_insertObject;
   private final MediaParts action_insertMedia;
   private final PageParts action_insertPage;
   
   /**
    * The factory builds ImportFrame by its binary name with this as the single argument. For a
    * non-static inner class that argument fills the constructor's hidden outer-instance parameter,
    * so the class name string must follow any rename or move.
    */
   private final Action action_importObjects = new GenericAction(Language.getText("objects.import.name"),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/blank.gif")),
      WindowPopupManager.invocation_createSingleWindow(Dynamic.factory("solvitix.modules.ObjectManager$ImportFrame",new Object[]{this}))
      );
   
   /**
    * Modal dialog that asks for the target type and the collision policy. ok() validates them and
    * passes them to importObjects.
    */
   public final class ImportFrame extends CommonFrame
      {
      /**
       * Index 0 means modify the existing object on an ID collision. Index 1 means create a new
       * object with a different number.
       */
      JRadioGroup collisionResolutionChoice;
      StandardForm form;
      
      public ImportFrame()
         {
         super(Language.getText("objects.import.title"));
         setModal(true);
         setParentFrame(ObjectManager.this.getFrame());
         setupFrame();
         pack();
         GUIUtils.centerOnScreen(this);
         }
         
      private void setupFrame()
         {
         this.collisionResolutionChoice = new JRadioGroup(Language.getText("objects.import.in-case-of-conflict"),new Object[]{Language.getText("objects.import.modyfy-existing"),Language.getText("objects.import.create-with-different-number")});
         
         form = new StandardForm();
         form.addBevelSeparator();
         // Choice field over the "types" pool. The notNull validator keeps ok() from passing a
         // null type to importObjects.
         Shared.addChoiceField(ObjectManager.this.session.palio(),form,"type",Language.getText("types.single"),"types",true);
         form.addFieldValidator("type",FieldValidators.notNull());
         
         ButtonPane buttonBar = GUIUtils.createButtonBar(true,new Object[]{createOkButton(),createCloseButton()});
         buttonBar.setAllButtonsHaveEqualSize(true);
         buttonBar.setBorder(Borders.empty6Pixels);
         
         JPanel pane = new JPanel(new BorderLayout());
         pane.add(collisionResolutionChoice,BorderLayout.NORTH);
         pane.add(form.getPane(),BorderLayout.CENTER);
         pane.add(buttonBar,BorderLayout.SOUTH);
         pane.setBorder(Borders.empty4Pixels);
         
         setContentPane(pane);
         }
         
      /**
       * A validation failure shows the message and leaves the dialog open. Otherwise the dialog
       * closes before the import begins, so the file dialog and any error messages open with this
       * modal frame already closed.
       */
      public void ok()
         {
         try
            {
            form.validateContents();
            OmeaObjectId objectType = (OmeaObjectId)form.getField("type");
            // For example, with the second option chosen the index is 1, so the flag is false and
            // colliding IDs get fresh objects.
            boolean modifyExisitingOnCollision = collisionResolutionChoice.getSelectedIndex()==0;
            close();
            importObjects(objectType,modifyExisitingOnCollision);
            }
         catch (ValidationException ex)
            {
            Messages.showErrorMessage(ex);
            }
         }
         
      /**
       * Each time the dialog appears, the type field is reset to the type currently selected in
       * the module, which may be null.
       */
      protected void frameWasShown()
         {
         super.frameWasShown();
         form.setField("type",objectTypeSelector.getSelectedItem());
         }
      }
      
   /**
    * Every record goes through one TransactionContext. The errors listener collects failures
    * reported at safepoints. The transaction is committed only when the file operation returns the
    * SUCCESS sentinel. Any other exception rolls it back; runtime exceptions are rethrown and
    * checked ones are shown as a message. The listener is removed in every case.
    */
   private void importObjects(final OmeaObjectId objectType,final boolean modifyExisitingOnCollision)
      {
      final TransactionContext transaction = new TransactionContext(session.palio().context());
      
      final ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
      transaction.addEditableContextListener(errors);
      
      try
         {
         final SimplePool objects = (SimplePool)session.palio().pool("objects");
         final SimplePool objectsContent = (SimplePool)session.palio().pool("object tags");
         
         // Existing IDs are collected once, before any record is read. Only objects present before
         // the import count as collisions.
         final QueryResult allObjects = transaction.select(Queries.all(objects));
         final HashSet allIds = new HashSet();
         // Null in modify mode. Otherwise it maps each colliding record ID to the key of the new
         // object created for it, so later sticky notes can be redirected.
         final HashMap idMapping = modifyExisitingOnCollision ? null : new HashMap();
         
         while (allObjects.hasNext())
            allIds.add(allObjects.next().getId());
            
         final RecordConsumer recordConsumer = new RecordConsumer()
            {
            // A record is either a sticky note attached to an object, or an object record carrying
            // id, name, description, code and tag fields. A missing required field or an
            // unparsable number raises FileFormatException, which ends the whole import.
            public void consumeRecord(Record record) throws OmeaException, FileFormatException
               {
               // A note's "object" field goes through idMapping. A note is redirected only if its
               // object record came earlier in the file. For example, an object record with id 42
               // collides and gets new key 57, so the mapping is 42 to 57, and a later note with
               // object "42" then references 57.
               if (record.getType().equals("sticky notes"))
                  {
                  OmeaObject object = transaction.newTransitoryObject(Queries.all(session.palio().pool("sticky notes")));
                  object.makePermanent();
                  String objectId = record.getFieldValue("object");
                  if (objectId==null)
                     throw new FileFormatException("Missing field in record data : object");
                  try
                     {
                     Long key = new Long(objectId);
                     if (idMapping!=null && idMapping.containsKey(key))
                        key = (Long)idMapping.get(key);
                     object.setReference("object",((SimplePool)object.getPool().getReferencedPool("object")).getObjectId(key));
                     }
                  catch (NumberFormatException ex)
                     {
                     throw new FileFormatException("Bad format of field : object");
                     }
                  object.setAttribute("text",record.getFieldValue("text"));
                  object.setAttribute("color",record.getFieldValue("color"));
                  String position = record.getFieldValue("position");
                  try
                     {
                     // A missing or empty position is stored as null. Otherwise it must parse as
                     // an integer, and "abc" raises FileFormatException.
                     object.setAttribute("position",position==null || position.length()==0 ? (Object)null : (Object)new Integer(position));
                     }
                  catch (NumberFormatException ex)
                     {
                     throw new FileFormatException("Bad format of field : position");
                     }
                  }
               else
                  {
                  // id, name, code and tag are required. description may be null and is stored as
                  // given.
                  String id = record.getFieldValue("id");
                  if (id==null)
                     throw new FileFormatException("Missing field in record data : id");
                  String name = record.getFieldValue("name");
                  if (name==null)
                     throw new FileFormatException("Missing field in record data : name");
                  String description = record.getFieldValue("description");
                  String code = record.getFieldValue("code");
                  if (code==null)
                     throw new FileFormatException("Missing field in record data : code");
                  String tag = record.getFieldValue("tag");
                  if (tag==null)
                     throw new FileFormatException("Missing field in record data : tag");
                     
                  // Builds the pool ID from the record's numeric id. A non-numeric id becomes
                  // FileFormatException.
                  SimplePool.Id key;
                  try
                     {
                     key = (SimplePool.Id)objects.getObjectId(new Long(id));
                     }
                  catch (NumberFormatException ex)
                     {
                     throw new FileFormatException("Bad format of field : id");
                     }
                     
                  OmeaObject object;
                  // There are three cases. An existing ID in modify mode edits that object. An
                  // existing ID in the other mode creates a fresh object in the pool. An unused ID
                  // creates an object with exactly that key.
                  if (allIds.contains(key))
                     {
                     if (modifyExisitingOnCollision)
                        object = transaction.getEditable(key);
                     else
                        {
                        object = transaction.newTransitoryObject(Queries.all(objects));
                        // The mapping is recorded, and then key is replaced with the new object's
                        // ID. The content row fetched below then belongs to the new object, not
                        // the existing one.
                        idMapping.put(key.getKey(),((SimplePool.Id)object.getId()).getKey());
                        key = (SimplePool.Id)object.getId();
                        }
                     }
                  else
                     object = transaction.newTransitoryObject(Queries.is(key));
                     
                  // An object fetched with getEditable may already be permanent. New transitory
                  // objects must be made permanent to be stored.
                  if (!object.isPermanent())
                     object.makePermanent();
                  object.setReference("type",objectType);
                  object.setAttribute("code",code);
                  object.setAttribute("name",name);
                  object.setAttribute("description",description);
                  // The safepoint applies the pending changes. Errors the listener captured are
                  // rethrown here, so the file operation returns them and the transaction is
                  // rolled back. The tag content is then written to the "object tags" row with the
                  // same numeric key.
                  transaction.safepoint();
                  if (errors.getLastError()!=null)
                     throw errors.getLastError();
                  OmeaObject objectContent = transaction.getEditable(objectsContent.getObjectId(key.getKey()));
                  objectContent.setAttribute("content",tag);
                  }
               }
            };
         
         // sentinel returned when all records were imported without error
         final Exception SUCCESS = new Exception();
         
         // Exceptions thrown by importRecords are returned rather than thrown, so they come out of
         // performFileOperation as its result. The caller then tells them apart from the sentinel
         // by identity.
         Exception error = (Exception)FileOperation.performFileOperation(getFrame(),new FileOperation.FileLoadOperation()
            {
            public Object perform(InputStream stream,File fileName)
               {
               try
                  {
                  ExportUtils.importRecords(stream,recordConsumer);
                  }
               catch (Exception ex)
                  {
                  return ex;
                  }
               return SUCCESS;
               }
            });
            
         // Compared by identity with the sentinel. perform never returns null itself, so a null
         // result comes only from performFileOperation. In that case nothing is committed or
         // rolled back here before the listener is removed.
         if (error==SUCCESS)
            transaction.commit();
         else if (error!=null)
            throw error;
         }
      catch (RuntimeException ex)
         {
         transaction.rollback();
         throw ex;
         }
      catch (Exception ex)
         {
         transaction.rollback();
         Messages.showErrorMessage(ex);
         }
      finally
         {
         transaction.removeEditableContextListener(errors);
         }
      }
   
   /**
    * MethodInvocation calls the public method by its name string. Renaming showReferencedObjects
    * and the other target methods requires changing these strings too.
    */
   private final Action action_showReferencedObjects = new GenericAction(Language.getText("objects.show-referenced-objects"),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/blank.gif")),
      new MethodInvocation(this,"showReferencedObjects")
      );
      
   private final Action action_showRefereeObjects = new GenericAction(Language.getText("objects.show-referee-objects"),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/blank.gif")),
      new MethodInvocation(this,"showRefereeObjects")
      );
      
   private final Action action_showFullReferenceGraph = new GenericAction(Language.getText("objects.show-full-reference-graph"),
      new MethodInvocation(this,"showFullReferenceGraph")
      );
      
   private final Action action_showPartialReferenceGraph = new GenericAction(Language.getText("objects.show-partial-reference-graph"),
      new MethodInvocation(this,"showPartialReferenceGraph")
      );
      
   private final Action action_exportCurrentObject = new GenericAction(Language.getText("objects.export-current-object"),
      new MethodInvocation(this,"exportCurrentObject")
      );
      
   /**
    * The action is enabled only while an item is selected, so the cast receives the current
    * object's ID.
    */
   public void exportCurrentObject()
      {
      ObjectExporter.exportObject(getFrame(),session.palio().context(),(OmeaObjectId)objectSelector.getSelectedItem());
      }
      
   private final Action action_exportSelectedObjects = new GenericAction(Language.getText("objects.export-selected-objects"),
      new MethodInvocation(this,"exportSelectedObjects")
      );
      
   /**
    * Exports every item selected in the object table, not only the focused one.
    */
   public void exportSelectedObjects()
      {
      ObjectExporter.exportObjects(getFrame(),session.palio().context(),objectSelector.getSelectedItems());
      }
      
   /**
    * Ctrl+O opens the search window through a factory. The window shares the edit context and
    * routes picked objects through objectSelectionHandler back to this module's selector.
    */
   public final Action action_findObjects = new GenericAction(Language.getText("objects.find-objects"),
      new Property(Action.SMALL_ICON,ResourceManager.getIcon("small/search-in-database.gif")),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/search-in-database.gif")),
      new Property(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_O,KeyEvent.CTRL_MASK)),
      WindowPopupManager.invocation_createSingleWindow(new Factory()
         {
         public Object createObject()
            {
            ObjectsFinder frame = new ObjectsFinder(session,editContext);
            frame.setParentFrame(getFrame());
            frame.setSelectionDelegate(objectSelectionHandler);
            return frame;
            }
         })
      );
      
   
   /**
    * Used by the search window and the relationship tools. A VetoException from the selector is
    * swallowed, so a refused change just leaves the current selection.
    */
   private SelectionDelegate objectSelectionHandler = new SelectionDelegate()
      {
      public void objectSelected(Object item)
         {
         try { ObjectManager.this.objectSelector.setSelectedItem(item); } catch (VetoException ex) {}
         }
      };
      
   private final BrowseObjectByCode browseObjectByCode = new BrowseObjectByCode(this);
   
   /**
    * For "object", the id is either an OmeaObjectId, which is selected directly, or a code string,
    * which is looked up by browseObjectByCode. For "function", the name goes to the function part
    * browser. Any other type is ignored.
    */
   private final BrowseRequestHandler browseRequestHandler = new BrowseRequestHandler()
      {
      public void browse(String type,Object id)
         {
         if ("object".equals(type))
            {
            if (id instanceof OmeaObjectId)
               {
               try
                  {
                  objectSelector.setSelectedItem(id);
                  }
               catch (VetoException ex) {}
               }
            else
               {
               browseObjectByCode.browse((String)id);
               }
            }
         else if ("function".equals(type))
            {
            action_insertFunction.browseFunction((String)id);
            }
         }
      };
      
   /**
    * Turns references in the content editor into display text. It keeps a one-entry cache of the
    * last object described, and listens to the objects set so that any insert, removal or change
    * clears the cache.
    */
   private DescriptionResolver createDescriptionResolver()
      {
      class DefaultDescriber implements DescriptionResolver, ObjectSetListener
         {
         private Object lastObjectId = null;
         private String lastObjectDescription = null;
         
         DefaultDescriber() { session.palio().all("objects").addObjectSetListener(this); }
         
         /**
          * Example for object 42: the first call reads the name, say "Header", and caches it; a
          * second call for 42 returns "Header" without a lookup. An unnamed object gives the
          * no-name text joined with " : " and the ID, and a missing one gives the does-not-exist
          * text. A raw key is first converted through the objects pool.
          */
         public String describe(String type,Object id)
            {
            if ("object".equals(type))
               {
               if (id.equals(lastObjectId))
                  return lastObjectDescription;
               lastObjectId = id;
               lastObjectDescription = null;
               if (!(id instanceof OmeaObjectId))
                  id = ((SimplePool)session.palio().pool("objects")).getObjectId(id);
               try
                  {
                  OmeaObject object = session.palio().context().get((OmeaObjectId)id,false);
                  if (object!=null)
                     {
                     String value = (String)object.getAttribute("name");
                     lastObjectDescription = (value!=null) ? value : Language.getText("objects.no-name")+" : "+id;
                     }
                  else
                     lastObjectDescription = Language.getText("objects.does-not-exist")+" : "+id;
                  }
               catch (OmeaException ex) { lastObjectId = null; } // not cached: asked again next time
               // After an OmeaException the description was already reset, so this returns null
               // for that call.
               return lastObjectDescription;
               }
            else if ("function".equals(type))
               {
               // Function references are not cached. An unknown name gives the no-such-function
               // text; otherwise the tooltip text from FunctionManager is returned.
               FunctionInfo function = FunctionManager.getFunctionManager(session).getFunctionInfo((String)id);
               if (function==null)
                  return Language.getText("functions.no-such-function");
               else
                  return function.toolTipText();
               }
            // Any other reference type has no description.
            return null;
            }
            
         /**
          * Any change to the objects set clears the cache, so a renamed object is re-read on the
          * next describe call.
          */
         public void contentChanged() { invalidateCachedData(); }   
         public void objectInserted(Object object) { invalidateCachedData(); }
         public void objectRemoved(Object object) { invalidateCachedData(); }
         
         void invalidateCachedData()
            {
            lastObjectId = null;
            lastObjectDescription = null;
            }
         }
      
      return new DefaultDescriber(); 
      }

   /**
    * The left side is the type selector cascaded into a table of visibleObjects. Modified objects
    * are marked through ObjectModificationRendering on column 0, and the new-object form is
    * prefilled from the selected type.
    */
   public CascadeSelector createObjectSelector()
      {
      Function baseSelectorSetup = new Function(1)
         {
         public Object invoke(Object arg)
            {
            ObjectModificationRendering.install((FlatSelector)arg,editContext,new int[]{0});
            return null;
            }
         };
      
      FormSetup formSetup = new FormSetup()
         {
         public void setupForm(Form form) throws OmeaException
            {
            OmeaObjectId type = (OmeaObjectId)objectTypeSelector.getSelectedItem();
            form.setField("type",type);
            StringBuffer buffer = new StringBuffer(256);
            // The code is built by walking parent references up to the root and prepending each
            // code with a dot. For type b with parent a: "b." then "a.b.". The result keeps a
            // trailing dot, and with no type selected it is empty.
            while(type!=null)
               {
               OmeaObject object = session.palio().context().get(type);
               buffer.insert(0,'.').insert(0,object.getAttribute("code"));
               type = object.getReference("parent");
               }
            form.setField("code",buffer.toString());
            // New objects default to compression on.
            form.setField("compression",Boolean.TRUE);
            }
         };
      
      return GenericComponents.createVerticallySplitCascadeSelector(
         objectTypeSelector,
         GenericComponents.createPalioTableSelectionPane(
            session.palio(),
            Language.getText("objects.module-title"),
            visibleObjects,
            Dynamic.factory(new StaticInvocation(ObjectPropertiesEditor.class,"createAttributesForm"),new Object[]{session.palio(),Boolean.TRUE}),
            formSetup,
            objectTypeSelector,
            baseSelectorSetup
            ),
         GenericComponents.genericCascadeHandler(session.palio(),visibleObjects,disposables)
         );
      }
      
   public Container createContentPane()
      {
      // 0.3 is the split proportion passed for the selector and editor pane.
      return GenericComponents.createSelectorEditorPane(objectSelector,objectEditor,0.3f);
      }
      
   public void requestFocus()
      {
      // Focus goes to the object table's control, not to the type selector.
      objectSelector.getDetailtSelector().getControl().requestFocus();
      }
      
   
   public JMenuBar createMenuBar()
      {
      // The content export and import actions are taken by name from the content editor's
      // ActionMap; ActionMap.get returns null for an unbound name.
      ActionMap actionMap = contentEditor.getActionMap();
      return CommonActions.createMenuBar(session,new Object[]{
         GUIUtils.createMenu(Language.getText("objects.single"),new Object[]{
            action_save,
            action_saveAll,
            "-",
            action_cancelChanges,
            action_cancelAllChanges,
            "-",
            setIcon(GUIUtils.createMenu(Language.getText("objects.export"),new Object[]{action_exportCurrentObject,action_exportSelectedObjects}),ResourceManager.getIcon("small/blank.gif")),
            action_importObjects,
            "-",
            actionMap.get("export-content-to-file"),
            actionMap.get("import-content-from-file")
            }),
         contentEditor.createEditMenu(Language.getText("objects.edition")),
         GUIUtils.createMenu(Language.getText("objects.searching"),CollectionUtils.join(contentEditor.getSearchActions(),new Object[] {"-",action_findObjects})),
         contentEditor.createCustomizeMenu(Language.getText("objects.customize")),
         GUIUtils.createMenu(Language.getText("objects.insert"), new Object[] {
            action_insertFunction, action_insertObject, action_insertMedia, action_insertPage
            }),
         GUIUtils.createMenu(Language.getText("objects.tools"),new Object[]{
            action_showReferencedObjects,
            action_showRefereeObjects,
            setIcon(GUIUtils.createMenu(Language.getText("objects.object-references"),new Object[]{
               action_showFullReferenceGraph,
               action_showPartialReferenceGraph
               }),ResourceManager.getIcon("small/graph.gif"))
            })
         });
      }
      
   /**
    * Returns the same menu, so an icon can be set inside the nested menu arrays.
    */
   private static JMenu setIcon(JMenu menu,Icon icon) 
      {
      menu.setIcon(icon);
      return menu;
      }
      
   
   /**
    * Holds the save and insert actions. The history, modified-objects and favorites features are
    * added afterwards; each reads the "/gui/facilities" preferences node and registers with
    * disposables.
    */
   public java.awt.Component createToolBar()
      {
      JToolBar toolbar = Swing.createToolBar(new Object[]{
         action_save,
         action_saveAll,
         "-",
         action_insertFunction, 
         action_insertObject,
         action_insertMedia,
         action_insertPage
         });
      
      Preferences facilitiesPreferencesNode = Preferences.getGlobalInstance().node("/gui/facilities");
      EditorHistoryFeature.install(session,toolbar,objectSelector,browseRequestHandler,facilitiesPreferencesNode,disposables);
      ModifiedObjectsFastAccess.install(session,toolbar,editContext,browseRequestHandler,facilitiesPreferencesNode,disposables);
      FavoriteObjectsFastAccess.install(toolbar,objectSelector,browseRequestHandler,facilitiesPreferencesNode,disposables);
      
      return toolbar;      
      }
      
   
   /**
    * The enabled state of the four save and cancel actions is set only by the updater in
    * installActionUpdater.
    */
   private final Action action_cancelChanges = new GenericAction(CommonsLanguage.getText("generics.cancel"),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/cancel.gif")),
      new MethodInvocation(this,"cancelChanges")
      );
      
   private final Action action_cancelAllChanges = new GenericAction(CommonsLanguage.getText("generics.cancel-all"),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/cancel-all.gif")),
      new MethodInvocation(this,"cancelAllChanges")
      );
      
   /**
    * Ctrl+S saves the current object only; saving all has no accelerator.
    */
   private final Action action_save = new GenericAction(CommonsLanguage.getText("generics.save"),
      new Property(Action.SMALL_ICON,ResourceManager.getIcon("small/save.gif")),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/save.gif")),
      new Property(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_S,KeyEvent.CTRL_MASK)),
      new MethodInvocation(this,"save")
      );
   
   private final Action action_saveAll = new GenericAction(CommonsLanguage.getText("generics.save-all"),
      new Property(Action.SMALL_ICON,ResourceManager.getIcon("small/save-all.gif")),
      new Property("MenuItemIcon",ResourceManager.getIcon("small/save-all.gif")),
      new MethodInvocation(this,"saveAll")
      );
   
   
   public JMenu createCustomizeMenu(String title)
      {
      return contentEditor.createCustomizeMenu(title);
      }
      
   /**
    * Properties come first and content second. startEditing and stopEditing go to both editors in
    * that order. cancelEditing does nothing, so unsaved edits stay in the edit context.
    */
   private Editor createObjectEditor()
      {
      final JTabbedPane pane = new SmartTabbedPane();
      pane.addTab(Language.getText("objects.properties"),propertiesEditor);
      pane.addTab(Language.getText("objects.edition"),contentEditor);
      
      return new Editor()
         {
         public Component getPane() { return pane; }
         public void cancelEditing() {}
         public void stopEditing() { contentEditor.stopEditing(); propertiesEditor.stopEditing(); }
         public void startEditing(Object object) { contentEditor.startEditing(object); propertiesEditor.startEditing(object); }
         };
      }
      
   /**
    * Does nothing without a selection. After confirmation, changes are revoked through
    * storageErrorHandler, which stops both editors if revoking fails.
    */
   public void cancelChanges()
      {
      Object itemID = getCurrentItemID();
      if (itemID==null) return;
      if (Messages.confirm(getFrame(),Language.getText("objects.cancel-confirm")))
         editContext.revokeChanges(itemID,storageErrorHandler);
      }
   /**
    * Asks for confirmation, then revokes every modified item, not only the selected one.
    */
   public void cancelAllChanges()
      {
      if (Messages.confirm(getFrame(),Language.getText("objects.cancel-all-confirm")))
         editContext.revokeAllChanges(storageErrorHandler);
      }
   /**
    * The selected item is read before saving and selected again afterwards; a veto leaves whatever
    * selection the selector holds. A StorageException is shown as a message and the changes stay
    * unsaved.
    */
   public void save()
      {
      Object itemID = getCurrentItemID();
      if (itemID==null) return;
      try
         {
         Object object = objectSelector.getSelectedItem(); 
         editContext.saveChanges(itemID);
         try { objectSelector.setSelectedItem(object); } catch (VetoException ex) {}
         }
      catch (StorageException ex) { Messages.showErrorMessage(ex); }
      }
   /**
    * Saves every modified item in the edit context; a failure is reported with a message.
    */
   public void saveAll()
      {
      try { editContext.saveAllChanges(); } catch (StorageException ex) { Messages.showErrorMessage(ex); }
      }
      
   /**
    * Called on both modification-state and selection changes. For example, with object A selected
    * and unmodified but object B modified, save and cancel are disabled while save-all and
    * cancel-all are enabled.
    */
   private void installActionUpdater()
      {
      class ActionHandler implements ChangeListener,SelectedObjectListener
         {
         public void stateChanged(ChangeEvent e) { updateActions(); }
         public void selectedObjectChanged(Object previous,Object next) { updateActions(); }
         
         void updateActions()
            {
            Object itemID = getCurrentItemID();
            boolean changed = (itemID!=null) ? editContext.isItemModified(itemID) : false;
            boolean anyChanged = editContext.isAnyItemModified();
            action_save.setEnabled(changed);
            action_saveAll.setEnabled(anyChanged);
            action_cancelChanges.setEnabled(changed);
            action_cancelAllChanges.setEnabled(anyChanged);
            }
         }
         
      ActionHandler actionHandler = new ActionHandler();
      // The first update runs at once, so the actions are correct before any event arrives.
      actionHandler.updateActions();
      editContext.addModificationStateListener(actionHandler);
      objectSelector.addObjectSelectionListener(actionHandler);
      }
      
   /**
    * Selected items in the object table are OmeaObjectIds; with nothing selected this returns
    * null, which the callers test.
    */
   private OmeaObjectId getCurrentItemID()
      {
      return (OmeaObjectId)objectSelector.getSelectedItem();
      }
      
   /**
    * Items from the "objects" pool are selected in this module. Items from the "media" pool open
    * the media part browser. Anything else, including non-ID items, is ignored.
    */
   public void showItem(Object item)
      {
      if (item instanceof OmeaObjectId)
         {
         OmeaObjectId object = (OmeaObjectId)item;
         if (object.getPool().getId().equals("objects"))
            {
            try { objectSelector.setSelectedItem(item); } catch (VetoException ex) {}
            }
         else if (object.getPool().getId().equals("media"))
            action_insertMedia.browseMedia(object);
         }
      }
      
   /**
    * Does nothing when no object is selected; the same holds for the referee and partial-graph
    * methods.
    */
   public void showReferencedObjects()
      {
      OmeaObjectId object = (OmeaObjectId)objectSelector.getSelectedItem();
      if (object!=null)
         ObjectRelationshipTools.showReferencedObjects(getFrame(),session,object);
      }
      
   public void showRefereeObjects()
      {
      OmeaObjectId object = (OmeaObjectId)objectSelector.getSelectedItem();
      if (object!=null)
         ObjectRelationshipTools.showRefereeObjects(getFrame(),session,object);
      }
      
   /**
    * Needs no selection, which is why this action is never tied to the selector.
    */
   public void showFullReferenceGraph()
      {
      ObjectRelationshipTools.showFullReferenceGraph(getFrame(),session);
      }
      
   public void showPartialReferenceGraph()
      {
      OmeaObjectId object = (OmeaObjectId)objectSelector.getSelectedItem();
      if (object!=null)
         ObjectRelationshipTools.showPartialReferenceGraph(getFrame(),session,object);
      }
}
