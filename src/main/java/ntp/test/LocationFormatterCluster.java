/*
 * Turns a flat list of locations into one CSV per state, where each row is a state, district,
 * block, cluster and school path. main first reads every row of input/location.csv and files each
 * one under its parent UUID in a map for its level, with states filed under their own UUID. Only
 * after that whole pass does it walk from state to district to block to cluster to school, so
 * input rows may come in any order. Each output file starts with a 15-column header. A school
 * gives one full row, and a level with no children gives one row with the lower columns left
 * empty.
 */
package ntp.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import ntp.utils.CSVReader;
import ntp.utils.CSVWriter;

import org.apache.commons.csv.CSVRecord;

/**
 * 
 *This class is used to format location csv into state_district_block_cluster_school.
 *Data and split into multiple files based on State.
 */
public class LocationFormatterCluster {

    /**
     * All paths come from the working directory, so the logs, input and output folders must sit
     * under the directory the program is run from.
     */
    public static void main(String[] args) throws Exception {
		Logger logger = Logger.getLogger("LocationFormatterCluster");
		// Declared outside the try so that the catch below can close a state file left open.
		FileWriter fwLocation = null;
		try {

			Path currentRelativePath = Paths.get("");
			String strCurrentPath = currentRelativePath.toAbsolutePath().toString();
			// "HH" is the 24-hour clock, so runs 12 hours apart get different log names. Colons
			// become underscores because Windows does not allow them in file names, e.g. 07:05:09
			// becomes 07_05_09.
			String dateInString = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
			// Opening this handler can throw IOException, which lands in the catch below before
			// any input is read.
			FileHandler fh = new FileHandler(strCurrentPath + File.separator + "logs" + File.separator
					+ "LocationFormatter_Log_" + dateInString.replaceAll(":", "_") + ".log");
			logger.addHandler(fh);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);

			String[] headerArr = { "UUID", "Code", "Name", "ParentId", "Type" };

			List<CSVRecord> locations = CSVReader
					.readCSVFile(headerArr,
							strCurrentPath + File.separator + "input" + File.separator + "location.csv", logger);
			// CSVReader has already logged why it returned null.
			if (locations == null) {
				return;
			}

			// Each level map goes from a parent UUID to an inner map of child UUID to the string
			// code|name. The hmSchools, hmClusters, hmBlocks and hmDistricts variables only point
			// at whichever inner map is in use, and their first empty maps are always replaced
			// before being read.
			HashMap hmSchoolCluster = new HashMap<>();
			HashMap hmSchools = new HashMap<String, String>();
			
			HashMap hmClusterBlock = new HashMap<>();
			HashMap hmClusters = new HashMap<String, String>();
			
			HashMap hmBlockDistrict = new HashMap<>();
			HashMap hmBlocks = new HashMap<String, String>();
			
			HashMap hmDistrictState = new HashMap<>();
			HashMap hmDistricts = new HashMap<String, String>();
			
			// States have no parent, so this map is flat: state UUID to code|name.
			HashMap hmStates = new HashMap<String, String>();
			
			String strLocationUUID = "";
			String strLocationCode = "";
			String strLocationName = "";
			String strLocationParentId = "";
			String strLocationType = "";
			
			//Iterating Location file
			for(int i=0;i<locations.size();i++){
				strLocationUUID = "";
				strLocationCode = "";
				strLocationName = "";
				strLocationParentId = "";
				strLocationType = "";
				
				CSVRecord recordDtls = locations.get(i);
				// Fields are read by position 0 to 4, so the input must keep the header's column
				// order. A record with fewer than five values makes get throw, and that is not an
				// IOException.
				strLocationUUID = recordDtls.get(0).trim();
				strLocationCode = recordDtls.get(1).trim();
				strLocationName = recordDtls.get(2).trim();
				strLocationParentId = recordDtls.get(3).trim();
				strLocationType = recordDtls.get(4).trim();
				
				// Rows with an empty type are skipped, type matching ignores case, and any type
				// other than the five listed is dropped. A child is kept even if its parent UUID
				// never appears, but the write pass below then never reaches it.
				if (strLocationType != null && !strLocationType.isEmpty()) {
					if (strLocationType.equalsIgnoreCase("school")) {
						
						// A repeated child UUID under the same parent replaces the earlier
						// code|name, so the last row wins. The same UUID under two different
						// parents is kept under both.
						if (hmSchoolCluster.containsKey(strLocationParentId)) {
							
							hmSchools = (HashMap) hmSchoolCluster.get(strLocationParentId);
							hmSchools.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							
						}else{
							hmSchools = new HashMap<String, String>();
							hmSchools.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							hmSchoolCluster.put(strLocationParentId, hmSchools);
						}
						
					}else if(strLocationType.equalsIgnoreCase("cluster")){
						
						if (hmClusterBlock.containsKey(strLocationParentId)) {
							
							hmClusters = (HashMap) hmClusterBlock.get(strLocationParentId);
							hmClusters.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							
						}else{
							hmClusters = new HashMap<String, String>();
							hmClusters.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							hmClusterBlock.put(strLocationParentId, hmClusters);
						}
						
					}else if(strLocationType.equalsIgnoreCase("block")){
						
						if (hmBlockDistrict.containsKey(strLocationParentId)) {
							
							hmBlocks = (HashMap) hmBlockDistrict.get(strLocationParentId);
							hmBlocks.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							
						}else{
							hmBlocks = new HashMap<String, String>();
							hmBlocks.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							hmBlockDistrict.put(strLocationParentId, hmBlocks);
						}
						
					}else if(strLocationType.equalsIgnoreCase("district")){
						
						if (hmDistrictState.containsKey(strLocationParentId)) {
							
							hmDistricts = (HashMap) hmDistrictState.get(strLocationParentId);
							hmDistricts.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							
						}else{
							hmDistricts = new HashMap<String, String>();
							hmDistricts.put(strLocationUUID, strLocationCode + "|" + strLocationName);
							hmDistrictState.put(strLocationParentId, hmDistricts);
						}
						
					}else if(strLocationType.equalsIgnoreCase("state")){
						
						// Unlike the other levels, the first row for a state UUID wins and later
						// duplicates are ignored.
						if (!hmStates.containsKey(strLocationUUID)) {
							hmStates.put(strLocationUUID, strLocationCode + "|" + strLocationName);
						}
					}
					
				}
			}
			
			//Iterating over hmStates and creating file per state
			// HashMap order is unspecified, so states, and the rows inside each file, do not
			// follow input order.
			Iterator statesKeyIterator = hmStates.keySet().iterator();
			while (statesKeyIterator.hasNext()) {
				
				String strStateUUID = (String) statesKeyIterator.next();
				
				String strState = (String) hmStates.get(strStateUUID);
				// The limit -1 keeps a trailing empty piece, so "KA|" with an empty name gives
				// ["KA", ""].
				String[] state = strState.split("\\|", -1);
				// Only pieces 0 and 1 are used, so a name holding a pipe is cut: KA|North|South
				// gives the name North.
				String strStateCode = state[0];
				String strStateName = state[1];
				
				 // FileWriter truncates any existing file, so a rerun, or two states with the same
				 // code and name, overwrites the same file. A state with code KA and name
				 // Karnataka writes output/KA_Karnataka.csv.
				 fwLocation = new FileWriter(
						strCurrentPath + File.separator + "output" + File.separator + strStateCode+"_"+strStateName+ ".csv");
				// The header has three columns per level, and every row written below is padded
				// with empty strings to the same 15 columns.
				CSVWriter.writeLine(fwLocation, Arrays.asList("State UUID", "State Code", "State Name", "District UUID", "District Code", "District Name","Block UUID","Block Code","Block Name","Cluster UUID","Cluster Code","Cluster Name","School UUID","School Code","School Name"));

				//Getting list of districts in a state
				if (hmDistrictState.containsKey(strStateUUID)) {
					
					hmDistricts = (HashMap) hmDistrictState.get(strStateUUID);
					
					//Iterating Districts Key Set
					Iterator DistrictsKeyIterator = hmDistricts.keySet().iterator();
					while (DistrictsKeyIterator.hasNext()) {
						
						String strDistrictUUID = (String) DistrictsKeyIterator.next();
						
						String strDistrict = (String) hmDistricts.get(strDistrictUUID);
						String[] district = strDistrict.split("\\|", -1);
						String strDistrictCode = district[0];
						String strDistrictName = district[1];
						
						//Getting list of blocks in a district
						if (hmBlockDistrict.containsKey(strDistrictUUID)) {
							
							hmBlocks = (HashMap) hmBlockDistrict.get(strDistrictUUID);
							
							//Iterating Blocks Key Set
							Iterator BlocksKeyIterator = hmBlocks.keySet().iterator();
							while (BlocksKeyIterator.hasNext()) {
								
								String strBlockUUID = (String) BlocksKeyIterator.next();
								
								String strBlock = (String) hmBlocks.get(strBlockUUID);
								String[] block = strBlock.split("\\|", -1);
								String strBlockCode = block[0];
								String strBlockName = block[1];
								
								//Getting list of clusters in a block
								if (hmClusterBlock.containsKey(strBlockUUID)) {
									
									hmClusters = (HashMap) hmClusterBlock.get(strBlockUUID);
									
									//Iterating Clusters Key Set
									Iterator ClustersKeyIterator = hmClusters.keySet().iterator();
									while (ClustersKeyIterator.hasNext()) {
										
										String strClusterUUID = (String) ClustersKeyIterator.next();
										
										String strCluster = (String) hmClusters.get(strClusterUUID);
										String[] cluster = strCluster.split("\\|", -1);
										String strClusterCode = cluster[0];
										String strClusterName = cluster[1];
										
										//Getting list of schools in a cluster
										if (hmSchoolCluster.containsKey(strClusterUUID)) {
											
											hmSchools = (HashMap) hmSchoolCluster.get(strClusterUUID);
											
											//Iterating Schools Key Set
											Iterator SchoolsKeyIterator = hmSchools.keySet().iterator();
											while (SchoolsKeyIterator.hasNext()) {
												
												String strSchoolUUID = (String) SchoolsKeyIterator.next();
												
												String strSchool = (String) hmSchools.get(strSchoolUUID);
												String[] school = strSchool.split("\\|", -1);
												String strSchoolCode = school[0];
												String strSchoolName = school[1];
												
												//writing a node for each school
												CSVWriter.writeLine(fwLocation, Arrays.asList(strStateUUID, strStateCode, strStateName, strDistrictUUID, strDistrictCode,strDistrictName, strBlockUUID,strBlockCode, strBlockName,strClusterUUID,strClusterCode, strClusterName,strSchoolUUID,strSchoolCode, strSchoolName));
											}
										}else{	
											// A cluster with no schools still gets a row: 12
											// filled columns plus 3 empty ones.
											CSVWriter.writeLine(fwLocation, Arrays.asList(strStateUUID, strStateCode, strStateName, strDistrictUUID, strDistrictCode,strDistrictName, strBlockUUID,strBlockCode, strBlockName,strClusterUUID,strClusterCode, strClusterName, "","",""));
										}
									}
								}else{	
									// A block with no clusters gets 9 filled columns plus 6 empty
									// ones.
									CSVWriter.writeLine(fwLocation, Arrays.asList(strStateUUID, strStateCode, strStateName, strDistrictUUID, strDistrictCode,strDistrictName, strBlockUUID,strBlockCode, strBlockName,"","","","","",""));
								}
									
							}
							
						}else{						
							// A district with no blocks gets 6 filled columns plus 9 empty ones.
							CSVWriter.writeLine(fwLocation, Arrays.asList(strStateUUID, strStateCode, strStateName, strDistrictUUID, strDistrictCode,strDistrictName, "", "","","","","", "","",""));
						}
						
					}	
					
				}else{		
					
					// A state with no districts still gets its own file, with one row of 3 filled
					// columns and 12 empty ones.
					CSVWriter.writeLine(fwLocation, Arrays.asList(strStateUUID, strStateCode, strStateName, "", "","","", "", "","","","", "","",""));
				}
				// Each state's writer is closed before the next one is opened, so at most one
				// output file is open when the catch runs.
				fwLocation.flush();
			    fwLocation.close();
			}
			
		} catch (IOException e) {
			// Only IOException is caught. It is logged at info level, the open state file is
			// closed and the run ends with exit status 1, so states not yet reached get no file.
			logger.info("Exception reading contents:: " + e.getMessage());
			e.printStackTrace();
			if (fwLocation != null) {
				fwLocation.close();
			}
			System.exit(1);
		}
	}
}
