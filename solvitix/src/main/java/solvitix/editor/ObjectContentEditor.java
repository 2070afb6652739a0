/*
 * A Swing panel for editing the text content of one selected item through an EditContext. It shows
 * a root text view above a ServerFeatures panel and can open cloned views of the same item in
 * their own frames. Each view is a JEditorPane wrapped in a DefaultTextEditor. The wrapper
 * registers with the EditContext, swaps in the shared Document for each item, and reports text and
 * sticky-note edits as content changes. Window activation listeners keep activeEditorWrapper
 * pointing at the last activated view, and textInsertionTarget inserts there. Listeners and
 * wrappers go into Disposables collections, so dispose() on the panel, or closing a cloned frame,
 * detaches them.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

import solvitix.editor.features.BrowseSymbolAtCursor;
import solvitix.editor.features.Features;
import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.editor.features.TextTransformFeature;
import solvitix.editor.features.ToolTipResolver;
import solvitix.parts.TextInsertable;
import solvitix.project.Session;
import solvitix.util.DescriptionResolver;
import solvitix.util.Disposal;
import solvitix.util.FileOperation;
import solvitix.util.Language;
import solvitix.util.Utils;

import lombok.SneakyThrows;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonUIManager;
import palio.application.gui.Swing;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.dynamic.StaticInvocation;
import torn.editor.common.TextComponentDocumentHandler;
import torn.editor.context.AbstractEditor;
import torn.editor.context.EditContext;
import torn.editor.context.StorageException;
import torn.editor.features.TextInsertionModeSwitch;
import torn.editor.gutter.Gutter;
import torn.editor.sticky.StickyNote;
import torn.editor.sticky.StickyNotes;
import torn.editor.sticky.StickyNotesEvent;
import torn.editor.sticky.StickyNotesListener;
import torn.editor.sticky.StickyNotesManager;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.frame.WindowPopupManager;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Acts both as an item editor (start and stop editing, the pane) and as a Disposable. The panel's
 * own disposables hold what belongs to the root view, while each cloned view registers its objects
 * with its frame's collection.
 */
public class ObjectContentEditor extends JPanel implements torn.omea.gui.editors.Editor, Disposable {

// attributes
	
    private static final Preferences textPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
    private static final Preferences syntaxPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance/syntax");
    
    /**
     * Owned by this panel and emptied by dispose(). It holds the style context's resources, the
     * document sharing context, the root wrapper, the global action listeners and the root
     * activator.
     */
    private final Disposables disposables = new Disposables();
    
    private final Session context;
    private final EditContext editContext;
    private final BrowseRequestHandler browseRequestHandler;
    private final DocumentSharingContext documentSharingContext;
    private final DescriptionResolver describer;
    private final StyleContext styleContext;
    /**
     * Stays null until setInsertPartActions is called. It is only read by cloneView, which puts
     * these actions on the cloned frame's toolbar after the save action.
     */
    private Action[] insertPartActions;
	/**
	 * The view embedded in this panel. Item start and stop, search and menu actions, and file
	 * import and export all act on it, never on a clone.
	 */
	private final TextEditor rootEditorWrapper;
    
    /**
     * Starts as the root view and is reassigned whenever the root window or a cloned frame is
     * activated. Text insertion follows the most recently activated window.
     */
    private TextEditor activeEditorWrapper;
    
// public constructor
    
    public ObjectContentEditor(Session context, Selector objectSelector, EditContext editContext, DescriptionResolver describer, BrowseRequestHandler browseRequestHandler) {
    	super(new BorderLayout());
    	this.context = context;
    	this.editContext = editContext;
    	this.describer = describer;
    	this.browseRequestHandler = browseRequestHandler;
        // Must come before the DocumentSharingContext below, which takes this style context as an
        // argument.
        this.styleContext = SyntaxHighlightingFeature.createStyleContext(syntaxPreferences, textPreferences, disposables);
        documentSharingContext = new DocumentSharingContext(context, styleContext, editContext);
        disposables.add(documentSharingContext);
		// The root view gets both the browse and clone-view actions. It must be built after
		// documentSharingContext, because its wrapper asks that context for a placeholder document
		// as soon as it is constructed.
		this.rootEditorWrapper = createFullFeaturedEditor(disposables, true, true);
		activeEditorWrapper = this.rootEditorWrapper;
        // The root editor pane goes first in the split and the ServerFeatures panel second, with
        // 0.7f passed as the split proportion.
        JSplitPane split = Utils.createVerticalSplit(
        	this.rootEditorWrapper.getPane(), 
        	new ServerFeatures(this.rootEditorWrapper, context, objectSelector, editContext), 
        	0.7f
        );
        add(split, BorderLayout.CENTER);
        // Relies on rootEditorWrapper being set, since the activator listens on the root pane.
        installRootEditorActivator();
        // Runs last, because enableWhenItemEdited attaches to the already registered root wrapper.
        createGlobalActions();
    }

	/**
	 * Puts the import and export actions into this panel's ActionMap under fixed keys. Both stay
	 * disabled while the root view has no edited item.
	 */
	private void createGlobalActions() {
		ActionMap actionMap = getActionMap();
		Action importContentFromFileAction = new GenericAction(
			Language.getText("editor.import-content-from-file"),
			new Property("MenuItemIcon", ResourceManager.getIcon("actions/import-from-file.gif")),
			new MethodInvocation(this, "importContentFromFile")
		);
		enableWhenItemEdited(rootEditorWrapper, importContentFromFileAction);
		actionMap.put("import-content-from-file", importContentFromFileAction);
		Action exportContentToFileAction = new GenericAction(
			Language.getText("editor.export-content-to-file"),
			new Property("MenuItemIcon", ResourceManager.getIcon("actions/export-to-file.gif")),
			new MethodInvocation(this, "exportContentToFile")
		);
		enableWhenItemEdited(rootEditorWrapper, exportContentToFileAction);
		actionMap.put("export-content-to-file", exportContentToFileAction);
	}
    
    /**
     * The array is stored by reference. Cloned views opened afterwards show these actions on their
     * toolbar.
     */
    public void setInsertPartActions(Action[] actions) {
        insertPartActions = actions;
    }
    
    /**
     * Builds a complete text view: the editor, gutter, installed features, popup menu, extra
     * actions, status line and scroll pane, wrapped as a TextEditor. The wrapper is added to the
     * caller's disposables, so a root view lives as long as the panel and a cloned view as long as
     * its frame.
     */
    private TextEditor createFullFeaturedEditor(Disposables disposables, boolean enableBrowseAction, boolean enableCloneViewAction) {
        TextInsertionModeSwitch textInsertionModeSwitch = new TextInsertionModeSwitch();
        JEditorPane editor = new JEditorPane() {
            // Tooltips are delegated to whatever resolver a feature stored under
            // "tool-tip-resolver". Returning null means no tooltip.
            public String  getToolTipText(MouseEvent e) {
            	ToolTipResolver toolTipResolver = (ToolTipResolver)getClientProperty("tool-tip-resolver");
            	return toolTipResolver != null ? toolTipResolver.getToolTipText(e) : null;
            }
            public JToolTip createToolTip() {
                JToolTip toolTip = super.createToolTip();
                toolTip.setBackground(new Color(255, 255, 200));
                return toolTip;
            }
            // Every replacement, including typed text, first goes through the insertion mode
            // switch so it can adjust the pending replacement.
            public void replaceSelection(String content) {
            	textInsertionModeSwitch.prepareReplaceSelection(this, content);
            	super.replaceSelection(content);
            }
        };
        // Installed before the features, so the component is already prepared when they attach.
        textInsertionModeSwitch.install(editor);
        Gutter gutter = createGutter(editor);
        Features.installAllFeatures(
        	context, 
        	editor, 
        	styleContext, 
        	gutter, 
        	describer, 
        	disposables
        );
    	// The popup menu comes from a factory that calls the static createPopupMenu with this
    	// editor. That method inspects the editor's ActionMap, so the menu reflects which optional
    	// actions were installed.
    	Utils.installPopupMenu(
            editor, 
            Dynamic.factory(
                new StaticInvocation(getClass(), "createPopupMenu"), new Object[] { editor }
            )
        );
        ActionMap actionMap = editor.getActionMap();
        actionMap.put(
            "customize", 
            new GenericAction(
                Language.getText("editor.customize"), 
                new Property("MenuItemIcon", ResourceManager.getIcon("small/options.gif")), 
                WindowPopupManager.invocation_createSingleWindow(
                    Dynamic.factory("solvitix.editor.CustomizeEditorDialog", new Object[] { this, context })
                )
            )
        );
        // Only the root view offers clone-view (Ctrl+W). Cloned views pass false, so their menus
        // and popups omit it and clones cannot be cloned again.
        if (enableCloneViewAction) {
	        actionMap.put("clone-view", new GenericAction(
				Language.getText("editor.clone-view"),
				new Property("SmallIcon", ResourceManager.getIcon("small/gearwheel.gif")),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/gearwheel.gif")),
				new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK)),
				new MethodInvocation(this, "cloneView")
	        ));
        }
		// Browsing symbols goes through browseRequestHandler and is enabled only for the root
		// view.
		if (enableBrowseAction) {
			actionMap.put("browse-symbol-at-cursor", new BrowseSymbolAtCursor(editor, browseRequestHandler));
		}
        // The sticky-notes toggle appears in the status line only if a feature registered the
        // "sticky-notes-switch-visible" action. Otherwise the shorter list is used.
        Object[] statusLineActions = 
        	actionMap.get("sticky-notes-switch-visible") != null ? 
        	new Object [] { 
	            "undo", "redo", "-", 
	            "find-text", "search-and-replace", "go-to-line", "-", 
	            "shift-line-left","shift-line-right", "-", 
	            "comment", "commentBlock", "-",
	            "sticky-notes-switch-visible" 
            } : 
		    new Object [] { 
	            "undo", "redo", "-", 
	            "find-text", "search-and-replace", "go-to-line", "-", 
	            "shift-line-left","shift-line-right", "-", 
	            "comment", "commentBlock" 
            };
		EditorStatusLine statusLine = new EditorStatusLine(editor, textInsertionModeSwitch, Utils.lookupActions(editor, statusLineActions));
        JPanel editorBox = new JPanel(new BorderLayout());
        editor.setBorder(Borders.empty2Pixels);
        JScrollPane editorScroller = new JScrollPane(editor);
        editorScroller.setBorder(null);
        editorBox.setBorder(new InsetBorder());
        editorBox.add(gutter, BorderLayout.WEST);
        editorBox.add(editorScroller, BorderLayout.CENTER);
        Component pane = Utils.centerSouthPane(editorBox, statusLine);
		TextEditor editorWrapper = createEditorWrapper(editContext, documentSharingContext, editor, pane);
    	disposables.add(editorWrapper);
    	return editorWrapper;
    }

    private Gutter createGutter(JTextComponent textComponent) {
        Gutter gutter = new Gutter(textComponent);
        // Derives the gutter colour from the current look and feel's panel background, passed
        // through Utils.brighter with 0.85.
        gutter.setBackground(Utils.brighter(UIManager.getColor("Panel.background"), 0.85));
        return gutter;
    }
    
    /**
     * Keeps an action's enabled state in step with whether the editor has an edited item. The
     * listener calls setEnabled only when the value actually changes.
     */
    public static void enableWhenItemEdited(final torn.editor.context.Editor editor, final Action action) {
        editor.addContentChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean enabled = editor.getEditedItem() != null;
                    if (enabled != action.isEnabled()) {
                        action.setEnabled(enabled);
                    }
                }
            }
        );
        // The listener only reacts to later content changes, so the current state is applied once
        // here.
        action.setEnabled(editor.getEditedItem() != null);
    }

// Editor implementation

	public void cancelEditing() {
	}
	
	public Component getPane() {
		return this;
	}
	
    /**
     * On a StorageException the root view is cleared rather than left on the previous item, and
     * then the error is shown.
     */
    public void startEditing(Object item) {
    	try {
        	editContext.setEditedItem(rootEditorWrapper, item);
    	} catch (StorageException ex) {
    		editContext.clearEditedItem(rootEditorWrapper);
    		Messages.showErrorMessage(ex);
    	}
    }

	public void stopEditing() {
		editContext.clearEditedItem(rootEditorWrapper);
	}

	/**
	 * Each call returns a new target object. It reads activeEditorWrapper when used, not when it
	 * was created, so it always inserts into the currently active view.
	 */
	public TextInsertable textInsertionTarget() {
		return new TextInsertable() {
			public void insertText(String text) {
				assert canInsert();
                JTextComponent textComponent = activeEditorWrapper.getTextComponent();
                textComponent.requestFocus();
                // Text goes in at the caret and then ends up selected. For example, caret 10 with
                // text "abc" selects 10 to 13. A BadLocationException is ignored and leaves the
                // document unchanged.
                int caretPosition = textComponent.getCaretPosition();
                Document document = textComponent.getDocument();
                try {
                    document.insertString(caretPosition, text, null);
                    textComponent.select(caretPosition, caretPosition + text.length());
                } catch (BadLocationException ex) {
                
                }
			}
			// False while the active component is disabled. The wrapper enables it only while a
			// non-null item is loaded.
			public boolean canInsert() {
				return activeEditorWrapper != null && activeEditorWrapper.getTextComponent().isEnabled();
			}
			public Component getPane() {
				return activeEditorWrapper.getPane(); 
			}
		};
	}
	
// public methods
	
	public Object[] getSearchActions() {
		JTextComponent textComponent = rootEditorWrapper.getTextComponent();
		return Utils.lookupActions(
			textComponent, new Object[] {
			"find-text", "find-next", 
			"search-and-replace", "go-to-line"
		});
	}
	
	public JMenu createEditMenu(String title) {
		JTextComponent textComponent = rootEditorWrapper.getTextComponent();
		return GUIUtils.createMenu(
			title, Utils.lookupActions(textComponent, new Object[] {
				"undo", "redo", "-",
				"copy-to-clipboard", "cut-to-clipboard", "paste-from-clipboard", "-",
				GUIUtils.createMenu(Language.getText("editor.transform.title"), TextTransformFeature.createTextTransformActions(textComponent)),
				"-",
				"clone-view"
			})
		);
	}
	
	/**
	 * For JPalio sessions the PL/SQL text conversion menu is left out. The other entries and their
	 * order are the same.
	 */
	public JMenu createCustomizeMenu(String title) {
		JTextComponent textComponent = rootEditorWrapper.getTextComponent();
		return GUIUtils.createMenu(
			title, Utils.lookupActions(
				textComponent, 
				context.isJPalio() ? 
				new Object[] { 
					"customize", 
					"quick-font-size-adjust-menu", 
					"html-text-conversion-menu", 
					"line-numbering-menu",
					"line-wrap-menu"
				} :
				new Object [] {
					"customize", 
					"quick-font-size-adjust-menu",
					"plsql-text-conversion-menu", 
					"html-text-conversion-menu", 
					"line-numbering-menu",
					"line-wrap-menu"
				}
			)
		);
	}

// public TextEditor interface
	
	public static interface TextEditor extends torn.editor.context.Editor, Disposable {
		public Component getPane();
		public JTextComponent getTextComponent();
		public void setText(String text);
		public String getText();
		public void moveCaretTo(int position);
	}
	
// private methods
	
	private static TextEditor createEditorWrapper(final EditContext editContext, 
												  final DocumentSharingContext documentSharingContext, 
												  final JTextComponent textComponent,
												  final Component pane) {
		// Adapts one text component to the EditContext's editor contract. The edited item id is
		// stored in the component's "content" client property, and the document comes from
		// documentSharingContext. Views of the same item can therefore share one Document.
		class DefaultTextEditor extends AbstractEditor implements TextEditor {
			
			DefaultTextEditor() {
				// Until an item is set, the component shows the shared placeholder document
				// obtained with null arguments and stays disabled.
				textComponent.setDocument(documentSharingContext.getSharedDocument(null, null));
				textComponent.setEnabled(false);
				editContext.register(this);
				documentChangeForwarder.install(textComponent);
				getStickyNotes().addStickyNotesListener(stickyNotesChangeForwarder);
			}
			
			/**
			 * Points the component back at the placeholder document, unregisters from the
			 * EditContext, and removes both forwarders, reversing the constructor.
			 */
			public void dispose() {
				textComponent.setDocument(documentSharingContext.getSharedDocument(null, null));
				editContext.unregister(this);
				documentChangeForwarder.uninstall(textComponent);
				getStickyNotes().removeStickyNotesListener(stickyNotesChangeForwarder);
			}
			
			public String getContentType() {
				return "DOCUMENT";
			}
			
			public Object getEditedItem() {
				return textComponent.getClientProperty("content");
			}
			
			/**
			 * Returns a snapshot of the current text together with the sticky notes attached to
			 * this document, or null when no item is edited.
			 */
			public Object getContent() {
				if (getEditedItem() == null) {
					return null;
				} else {
					Document document = textComponent.getDocument();
					return new DocumentContent(Utils.getText(document), getStickyNotes().getAll(document));
				}
			}

			/**
			 * The manager comes from the "sticky-notes" client property, which a feature
			 * installed.
			 */
			StickyNotes getStickyNotes() {
				StickyNotesManager stickyNotesManager = (StickyNotesManager)textComponent.getClientProperty("sticky-notes");
				return stickyNotesManager.getStickyNotes();
			}
			
			/**
			 * Does nothing when no item is set. Otherwise it forgets the item, disables the
			 * component and returns to the placeholder document.
			 */
			public void clearContent() {
				if (getEditedItem() != null) {
					textComponent.putClientProperty("content", null);
					textComponent.setEnabled(false);
					textComponent.setDocument(documentSharingContext.getSharedDocument(null, null));
				}
			}
			
			/**
			 * If the item changes, it switches to that item's shared document, enables the
			 * component only for a non-null id, restores the notes and fires a change. If the item
			 * stays the same, it rewrites the current document's text in place and resets its
			 * notes. No explicit event is fired there; notifications come from the document
			 * forwarder.
			 */
			public void setContent(Object itemID, Object value) {
				DocumentContent content = (DocumentContent)value;
				// eq is null-safe, so switching from no item to no item counts as the same item.
				if (!eq(itemID, getEditedItem())) {
					textComponent.putClientProperty("content", itemID);
					textComponent.setEnabled(itemID != null);
					Document document = documentSharingContext.getSharedDocument(itemID, content.getTag());
					textComponent.setDocument(document);
					getStickyNotes().setAll(document, content.getStickyNotes());
					fireContentChanged();
				} else {
					Document document = textComponent.getDocument();
					Utils.setText(document, content.getTag());
					getStickyNotes().setAll(document, content.getStickyNotes());
				}
			}
			
			public Component getPane() {
				return pane;
			}
			
			public JTextComponent getTextComponent() {
				return textComponent;
			}
			
			public void setText(String text) {
				Document document = textComponent.getDocument();
				Utils.setText(document, text);
			}
			
			public String getText() {
				Document document = textComponent.getDocument();
				return Utils.getText(document);
			}
			
			public void moveCaretTo(int position) {
				textComponent.setCaretPosition(position);
				textComponent.requestFocus();
			}
            
            /**
             * Turns text insertions and removals into content-change events. Attribute-only
             * changes are not forwarded.
             */
            final TextComponentDocumentHandler documentChangeForwarder = new TextComponentDocumentHandler() {
                public void insertUpdate(DocumentEvent e) {
                    fireContentChanged();
                }
                
                public void removeUpdate(DocumentEvent e) {
                    fireContentChanged();
                }
            };
			
			/**
			 * Listens both to the manager's add, remove and content events and, as a
			 * PropertyChangeListener, to the individual notes of the current document.
			 */
			class StickyNotesChangeForwarder implements StickyNotesListener, PropertyChangeListener {

				StickyNote[] stickyNotesListeningTo;

				public void stickyNoteAdded(StickyNotesEvent e) {
					maybeFireContentChanged(e);
				}
				
				public void stickyNoteRemoved(StickyNotesEvent e) {
					maybeFireContentChanged(e);
				}
				
				public void contentChanged(StickyNotesEvent e) {
					maybeFireContentChanged(e);
				}
				
				/**
				 * Only property changes of notes that belong to the document currently shown count
				 * as content changes.
				 */
				public void propertyChange(PropertyChangeEvent e) {
					if (getStickyNotes().contains(textComponent.getDocument(), (StickyNote)e.getSource())) {
						fireContentChanged();
					}
				}
	
				/**
				 * Unsubscribes from the previously tracked notes before subscribing to the current
				 * document's notes, so no note collects duplicate listeners. Events for another
				 * document still refresh the subscriptions but do not fire.
				 */
				void maybeFireContentChanged(StickyNotesEvent e) {
					Document document = textComponent.getDocument();
					if (stickyNotesListeningTo != null) {
						for (int i = 0; i < stickyNotesListeningTo.length; i++) {
							stickyNotesListeningTo[i].removePropertyChangeListener(this);
						}
					}
					stickyNotesListeningTo = getStickyNotes().getAll(document);
					if (stickyNotesListeningTo != null) {
						for (int i = 0; i < stickyNotesListeningTo.length; i++) {
							stickyNotesListeningTo[i].addPropertyChangeListener(this);
						}
					}
					if (e.getDocument() == document) {
						fireContentChanged();
					}
				}
			
			}
			
			private final StickyNotesChangeForwarder stickyNotesChangeForwarder = new StickyNotesChangeForwarder();
			
		}
		return new DefaultTextEditor();
	}
	
	/**
	 * True when both are null, or when a equals b.
	 */
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

    /**
     * Builds the list of action keys dynamically. Optional entries are included only when the
     * editor actually has them: browse and clone-view are checked in the ActionMap, and the PL/SQL
     * menu is checked as a client property. Clone-view is added as the Action object itself, not
     * as a key.
     */
    public static JPopupMenu createPopupMenu(JTextComponent textComponent) {
        ArrayList list = new ArrayList();
        ActionMap actionMap = textComponent.getActionMap();
        if (actionMap.get("browse-symbol-at-cursor") != null) {
            list.add("browse-symbol-at-cursor");
        }
        list.add("jump-to-related-token");
        list.add("-");
        if (actionMap.get("new-sticky-note") != null) {
            list.add("new-sticky-note");
            list.add("sticky-notes-visible-menu");
            list.add("-");
        }
        list.add("undo");
        list.add("redo");
        list.add("-");
		list.add("copy-to-clipboard");
	    list.add("cut-to-clipboard");
	    list.add("paste-from-clipboard");
	    list.add("-");
	    if (actionMap.get("customize") != null) {
	        list.add("customize");
	    }
	    list.add("quick-font-size-adjust-menu");
	    if (textComponent.getClientProperty("plsql-text-conversion-menu") != null) {
	    	list.add("plsql-text-conversion-menu");
	    }
	    list.add("html-text-conversion-menu");
	    list.add("line-numbering-menu");
	    list.add("line-wrap-menu");
        if (actionMap.get("clone-view") != null) {
	    	list.add("-");
	    	list.add(actionMap.get("clone-view"));
        }
        return GUIUtils.createPopupMenu(Utils.lookupActions(textComponent, list.toArray()));
    }
    
    /**
     * Opens a separate frame editing the same item as the root view. It returns at once when
     * nothing is edited. Everything created here goes into the frame's disposables, so closing the
     * frame releases it.
     */
    public void cloneView() {
    	final Object itemID = rootEditorWrapper.getEditedItem();
    	if (itemID == null) {
    		return;
    	}
    	// Closing the frame disposes it instead of using any other close behaviour.
    	final CommonFrame clonedViewFrame = new CommonFrame(Language.getText("editor.clone-view_title", describer.describe("object", itemID))) {
    		public void close() {
    			dispose();
    		}
    	};
    	Disposables disposables = clonedViewFrame.getDisposables(); 
    	
    	TextEditor editorWrapper = createFullFeaturedEditor(disposables, false, false);
    	try {
        	editContext.setEditedItem(editorWrapper, itemID);
    	} catch (StorageException ex) {
    		Messages.showErrorMessage(ex);
    		disposables.disposeAll();
    		return;
    	}
        // Saves through the EditContext by item id, so it saves the item's changes however many
        // views are editing it.
        final Action saveAction = new ExtendedAction(
			Language.getText("editor.save"),
			new Property("SmallIcon", ResourceManager.getIcon("small/save.gif")),
			new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")),
			new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK))
        ) {
        	public void actionPerformed(ActionEvent e) {
        		try {
        			editContext.saveChanges(itemID);
        		} catch (StorageException ex) {
        			Messages.showErrorMessage(ex);
        		}
        	}
        };
        // The initial state is applied here, then the listener keeps it current. The listener is
        // removed again through the frame's disposables.
        saveAction.setEnabled(editContext.isItemModified(itemID));
        ChangeListener actionUpdater = new ChangeListener() {
        	public void stateChanged(ChangeEvent e) {
        		saveAction.setEnabled(editContext.isItemModified(itemID));
        	}
        };
        editContext.addModificationStateListener(actionUpdater);
        disposables.add(Disposal.modificationStateListenerDisposal(editContext, actionUpdater));
        clonedViewFrame.setContentPane((Container)editorWrapper.getPane());
        clonedViewFrame.setToolBar(Swing.createToolBar(CollectionUtils.join(new Object[] { saveAction }, insertPartActions)));
        // The clone is closed when any session is removed or when the active session changes, so
        // it never outlives the context it was opened in.
        WorkspaceListener workspaceHandler = new WorkspaceListener() {
			public void sessionAdded(CommonsSession context) {
			}
			public void sessionRemoved(CommonsSession context) {
				clonedViewFrame.dispose();
			}
			public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
				clonedViewFrame.dispose();
			}
        };
        WorkspaceManager.addWorkspaceListener(workspaceHandler);
        disposables.add(Disposal.contextListenerDisposal(workspaceHandler));
        CommonUIManager.installLookAndFeelHandler(clonedViewFrame, disposables);
        // Activating the clone's frame makes it the target for text insertion.
        installEditorActivator(clonedViewFrame, editorWrapper);
        clonedViewFrame.pack();
        GUIUtils.maximize(clonedViewFrame);
        clonedViewFrame.show();
    }
	
    private void installEditorActivator(Window window, final TextEditor editorWrapper) {
    	window.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
            	activeEditorWrapper = editorWrapper;
            }
        });
    }
    
    /**
     * The root pane can be moved to another window or detached. The ancestor listener keeps the
     * window-activation listener attached only to the window that currently holds the pane.
     */
    private void installRootEditorActivator() {
        class RootEditorActivator extends WindowAdapter implements AncestorListener {
        	Window window;
            public void windowActivated(WindowEvent e) {
            	activeEditorWrapper = rootEditorWrapper;
            }
            public void ancestorAdded(AncestorEvent event) {
            	update();
            }
			public void ancestorRemoved(AncestorEvent event) {
				update();
			}
			public void ancestorMoved(AncestorEvent event) {
			}
			/**
			 * windowForComponent returns null for a detached pane. In that case the listener is
			 * only removed from the old window.
			 */
			void update() {
				Window newWindow = SwingUtilities.windowForComponent(rootEditorWrapper.getPane());
				if (newWindow != window) {
					if (window != null) {
						window.removeWindowListener(this);
					}
					if (newWindow != null) {
						newWindow.addWindowListener(this);
					}
					window = newWindow;
				}
			}
        }
        RootEditorActivator rootEditorActivator = new RootEditorActivator();
        JComponent rootEditorPane = (JComponent)rootEditorWrapper.getPane();
        rootEditorPane.addAncestorListener(rootEditorActivator);
        disposables.add(Disposal.ancestorListenerDisposal(rootEditorPane, rootEditorActivator));
    }

	/**
	 * Releases only this panel's resources. Cloned frames manage their own disposables.
	 */
	public void dispose() {
		disposables.disposeAll();
	}
	
	@SneakyThrows
	public void importContentFromFile() {
		// Does nothing unless the root view has an item, matching the enabled state of the import
		// action.
		Object itemID = rootEditorWrapper.getEditedItem();
		if (itemID == null) {
			return;
		}
		FileOperation.performFileOperation((JFrame)Utils.getArbitraryParentFrame(), new FileOperation.FileLoadOperation() {
			public Object perform(InputStream in, File file) throws IOException {
				// The reader has no explicit charset, so the platform default is used. The file is
				// read in 2048-char chunks until read returns -1.
				InputStreamReader reader = new InputStreamReader(in);
				char[] chars = new char[2048];
				StringBuffer buf = new StringBuffer(2048);
				int numread;
				while ((numread = reader.read(chars)) > 0) {
					buf.append(chars, 0, numread);
				}
				// Replaces the whole root text, which the document forwarder reports as a content
				// change.
				rootEditorWrapper.setText(buf.toString());
				return null;
			}
		});
	}	

	@SneakyThrows
	public void exportContentToFile() {
		FileOperation.performFileOperation((JFrame)Utils.getArbitraryParentFrame(), new FileOperation.SaveFileOperation() {
			public Object perform(OutputStream out, File file) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(out);
                writer.write(rootEditorWrapper.getText());
                writer.flush();
				return null;
			}
		});
	}	

}
