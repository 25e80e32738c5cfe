/*
 * Shows received images as a tree under a fixed root: patient, study, series, then the image file,
 * held in the treeview library's in-memory state manager. Each node is an int id from a counter,
 * and m_dictionary maps every id to its title; for image leaves that title is the string getPath
 * hands to MainActivity. updateWorklist walks down the tree matching titles, and addNewEntry
 * creates whatever levels are missing. Delete, open and send appear in the context menu only on
 * image leaves, and deleteEntry removes both files and nodes.
 */
package dicom.feng.gao;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class DicomWorkList extends Fragment 
{
    private LinearLayout m_layout = null;
    private TreeViewList m_list;
	/**
	 * The manager holds the tree structure, the builder adds relations to it, and m_dictionary
	 * holds the titles; all three are created in setupTreeView and are null before then.
	 */
	private TreeStateManager<Integer> m_manager = null;
	private TreeBuilder<Integer> m_treeBuilder = null;
	private FileNodeAdpter m_simpleAdapter = null;
	private HashMap<Integer, String> m_dictionary = null;
	private int m_sequence = 0;
	private final String WORKLIST = "Mobile Dicom Work List";
	   
	@SuppressWarnings("deprecation")
	public static DicomWorkList newInstance(Bundle extras)
	{ 
		DicomWorkList fragment = new DicomWorkList(); 
	    fragment.setArguments(extras); 
	    return fragment; 
	} 
	   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
	    super.onCreate(savedInstanceState); 
	    //     Retain this fragment across configuration changes. 
	    setRetainInstance (true); 
	}    
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    super.onActivityCreated (savedInstanceState); 
	    onRestoreInstanceState(savedInstanceState);

	    m_layout = (LinearLayout)inflater.inflate(R.layout.work_list, container, false);        
	    HorizontalScrollView sview = (HorizontalScrollView)m_layout.findViewById(R.id.scrollview);
	    m_list = (TreeViewList)sview.findViewById(R.id.TreeView);
			
	    // Setup the tree view
	    setupTreeView(m_list);
	    
	    return m_layout;
	} 
	   
	@Override
	public void onSaveInstanceState (Bundle outState) 
	{ 
	    super.onSaveInstanceState(outState); 
	}
	   
	private void onRestoreInstanceState(Bundle savedInstanceState) 
	{ 
	}
	
	private void setupTreeView(TreeViewList list)
	{
		m_dictionary = new HashMap<Integer, String>();
		m_manager = new InMemoryTreeStateManager<Integer>();
		m_simpleAdapter = new FileNodeAdpter(getActivity(), m_manager, 5);

		m_treeBuilder = new TreeBuilder<Integer>(m_manager);
		list.setAdapter(m_simpleAdapter);
		list.setCollapsible(true);
		m_simpleAdapter.setIndicatorGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		int rootindex = 0;
		// Resetting the counter gives the first new node id 1, so it never clashes with the root's
		// id 0.
		m_sequence = 0;
		m_treeBuilder.sequentiallyAddNextNode(rootindex, 0);
		m_dictionary.put(rootindex, WORKLIST);
		
		ArrayList<?> worklist = ((MainActivity)getActivity()).getWorklist();
		for(int x = 0; x < worklist.size(); x++)
			updateWorklist((DicomWorkListEntry)worklist.get(x));
		m_manager.expandDirectChildren(rootindex);
	}

	public HashMap<Integer, String> getDictionary()
	{
		return m_dictionary;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered only while resumed, so the list offers a context menu only then.
		registerForContextMenu (m_list);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		unregisterForContextMenu(m_list);
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null)
			menu.clear();
		((MainActivity)getActivity()).getMenuInflater().inflate(R.menu.worklist_menu, menu);
		// The selected item's id is used as the tree node id; level 4 is an image leaf (root 0,
		// patient 1, study 2, series 3).
		long position = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		boolean visible = m_manager.getLevel((int)position) == 4;
		menu.findItem(R.id.action_worklist_delete).setVisible(visible);
		menu.findItem(R.id.action_worklist_open).setVisible(visible);
		menu.findItem(R.id.action_worklist_send).setVisible(visible);
	}
	   
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context item selections are offered to fragments in turn; this one acts only while
		// visible and otherwise returns false to pass the selection on.
		if(getUserVisibleHint())
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = (int)info.id;
			String file = getPath(position);
			return ((MainActivity)getActivity()).onWorkListContextMenuClick(item.getItemId(), file);
		}
		else
			return false;
	}

	public void deleteWorkListEntry(String filename)
	{
		deleteEntry(filename);
	}
		
	public void updateWorklist(DicomWorkListEntry entry)
	{
		// Entries that arrive before setupTreeView has run are ignored.
		if(m_manager == null)
			return;
			
		String patient = entry.getPatient();
		String study = entry.getStudy();
		String series = entry.getSeries();
		List<Integer> rootNodes = m_manager.getChildren(0);
			
		// search root name
		int pid = getParentNodeId(rootNodes, patient);
		// Each level is matched by title among the children of the node found one level up, and
		// the first level with no match is built from there down. An entry whose series already
		// exists gets a new image leaf, even if an equal image title is already present.
		if(pid == -1)
			addNewEntry(0, entry);
		else
		{
			// search the patient node.
			List<Integer> childNodes = m_manager.getChildren(pid);
			int sid = getParentNodeId(childNodes, study);
			if(sid == -1)
				addNewEntry(pid, entry);
			else
			{
				// search series node
				List<Integer> studyNodes = m_manager.getChildren(sid);
				int seid = getParentNodeId(studyNodes, series);
				if(seid == -1)
					addNewEntry(sid, entry);
				else
					addNewEntry(seid, entry);
			}
		}
	}
	   
	private int getParentNodeId(List<Integer> nodes, String name)
	{
		for(int x = 0; x < nodes.size(); x++)
		{
			int id = m_manager.getNodeInfo(nodes.get(x)).getId();
			String title = m_dictionary.get(id);
			// The first child whose title has the same content wins.
			if(name.contentEquals(title))
				return id;
		}
			
		return -1;
	}
	
	private void deleteEntry(String filename)
	{
		Set<Integer> keys = m_dictionary.keySet();
		for(Integer x: keys)
		{
			int id = x;
			// Every id whose title equals the file name is handled. Its node is removed when the
			// file no longer exists, or when the file is writable and fully deleted; if deletion
			// fails, the node stays.
			if(m_dictionary.get(x).contentEquals(filename))
			{
				File selectedFile = new File(filename);
				if(selectedFile.exists())
				{
					if(selectedFile.canWrite())
					{
						if(deleteDir(selectedFile))
						{
							if(m_manager.isInTree(id))
								m_manager.removeNodeRecursively(id);
						}
					}
				}
				else // the file has been deleted, need be updated to UI.
				{
					if(m_manager.isInTree(id))
						m_manager.removeNodeRecursively(id);
				}
			}
		}
	}

	private boolean deleteDir(File dir) 
	{
		if (dir.isDirectory()) 
		{
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) 
	        {
	            // Depth first: contents go before the directory itself, and the first failure
	            // returns false, with whatever was already deleted staying deleted.
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) 
	                return false; 
	        }
	    }

	    return dir.delete();
	}
	
	private void addNewEntry(int pid, DicomWorkListEntry entry)
	{
		TreeNodeInfo<Integer> tNode = m_manager.getNodeInfo(pid);
		// The id is taken before recursing, so ids run down the path. On an empty tree one entry
		// gives patient 1, study 2, series 3 and image 4; a later entry with the same patient and
		// study but a new series gives series 5 and image 6.
		int id = getSequence();
		String title = entry.getImage();
		switch(tNode.getLevel())
		{
		case 0:
			title = entry.getPatient();
			m_treeBuilder.addRelation(pid, id);
			addNewEntry(id, entry);
			break;
		case 1:
			title = entry.getStudy();
			m_treeBuilder.addRelation(pid, id);
			addNewEntry(id, entry);
			break;
		case 2:
			title = entry.getSeries();
			m_treeBuilder.addRelation(pid, id);
			addNewEntry(id, entry);
			break;
		case 3:
			title = entry.getImage();
			m_treeBuilder.addRelation(pid, id);
			// A series parent ends the recursion with an image leaf; a parent above level 3 adds
			// no relation but still uses up an id and records a title.
			break;
			default:
				break;
		}

		m_dictionary.put(id, title);
	}
		
	private String getPath(int position)
	{
		return m_dictionary.get(position);
	}
	   
	private int getSequence()
	{
	    // Pre-increment, so the first call after a reset returns 1.
	    m_sequence++;
	    return m_sequence;
	}
}
